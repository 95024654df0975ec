/*
 * Turns a map of request fields into a form-encoded call to a remote HTTP service and wraps the
 * outcome in a small JSON string. The static block loads endpoint URLs, trust store details and
 * Basic-auth credentials from a properties file once, when the class is first used. giveValue
 * picks the endpoint and field list from the transaction type, buildValues encodes the pairs, and
 * makeCall sends them and returns a two-element {statusCode, message} array. "00" marks a 200 or
 * 201 answer and "06" marks failure or no call made.
 */
package com.velsalin.HMIService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;

public class HMIValue {
	
	/**
	 * Filled once by the static block and read by every later call. If loading fails, each setting
	 * stays null, and giveValue's isEmpty checks on them then throw NullPointerException out of
	 * giveValue.
	 */
	static Properties props = new Properties();
	static String CREATE_EPC, CREATE_AIC, CREATE_HIP, UPDATE_PIN_URL, CHECK_CUST_URL;
	static String STMT_URL, VERIFY_URL, PAYMENT_URL, REDEMPTION_URL, T_STORE_PATH, T_STORE_PASSWORD, HMI_USERNAME, HMI_PASSWORD, ADD_PRODUCT_URL,BALANCE_CHECK_URL;
	
	static {
		
		try {
			// The path is relative to the working directory. On any load failure all settings
			// stay null.
			props.load(new FileInputStream(new File("cfg/hmi.properties")));			
			
			CREATE_EPC =props.getProperty("CREATE_EPC_URL");
			CREATE_AIC =props.getProperty("CREATE_AIC_URL");
			CREATE_HIP =props.getProperty("CREATE_HIP_URL");
			STMT_URL =props.getProperty("STMT_URL");
			VERIFY_URL =props.getProperty("VERIFY_URL");
			PAYMENT_URL =props.getProperty("PAYMENT_URL");
			REDEMPTION_URL =props.getProperty("REDEMPTION_URL");				
			ADD_PRODUCT_URL =props.getProperty("ADD_PRODUCT_URL");
			CHECK_CUST_URL =props.getProperty("CHECK_CUST_URL");
			UPDATE_PIN_URL =props.getProperty("UPDATE_PIN_URL");	
			BALANCE_CHECK_URL =props.getProperty("BALANCE_CHECK_URL");
			
			T_STORE_PATH =props.getProperty("TRUST_STORE_PATH");	
			T_STORE_PASSWORD =props.getProperty("TRUST_STORE_PASSWORD");	
			HMI_USERNAME =props.getProperty("HMI_ACCESS_USERNAME");
			HMI_PASSWORD =props.getProperty("HMI_ACCESS_PASSWORD");				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void main(String[] args) throws Exception {
		System.out.println("HMI Access Password:: " + HMI_PASSWORD);		
		
	}
	
	/**
	 * Defaults to status "06" with a "Failed to process request" prefix, so a known type with no
	 * call leaves that pair untouched. So does an unknown transType, for example "refund".
	 * transType is lowercased before matching, so "Payment" and "payment" both take the payment
	 * branch. Missing map keys become empty strings and are still sent as "key=".
	 */
	public static String giveValue(TreeMap<String, String> data) throws Exception{
		String statusCode = "06", msg ="Failed to process request. Reason:: ";
		String transType = (data.containsKey("transType")) ? data.get("transType") : "";
		String pdtCat = (data.containsKey("category")) ? data.get("category") : "";
		
		
		String url = "", valueStr ="";
		
		if (!transType.isEmpty()) {
			transType = transType.toLowerCase();
			
			if (transType.equals("registration")) {
				
				String firstName = (data.containsKey("first_name")) ? data.get("first_name") : "";
				String lastName = (data.containsKey("last_name")) ? data.get("last_name") : "";
				String dateOfBirth = (data.containsKey("date_of_birth")) ? data.get("date_of_birth") : "";
				String idType = (data.containsKey("id_type")) ? data.get("id_type") : "";
				String idNumber = (data.containsKey("id_number")) ? data.get("id_number") : "";
				String placeOfStay = (data.containsKey("place_of_stay")) ? data.get("place_of_stay") : "";
				String amount = (data.containsKey("amount")) ? data.get("amount") : "";
				String mode = (data.containsKey("payment_mode")) ? data.get("payment_mode") : "";
				String recNumber = (data.containsKey("reference")) ? data.get("reference") : "";				
				String contact = (data.containsKey("contact")) ? data.get("contact") : "";
				String email = (data.containsKey("email")) ? data.get("email") : "";
				String duration = (data.containsKey("duration")) ? data.get("duration") : "";
				String iOption = (data.containsKey("i_option")) ? data.get("i_option") : "";
				

				// values and keys are index-aligned: the i-th value is sent under the i-th key, so
				// both arrays must change together.
				String[] values =  {firstName, lastName, dateOfBirth, idType, idNumber, placeOfStay, amount, mode, recNumber, contact, email};				
				String[] keys =  {"firstname", "lastname", "date_of_birth", "type_of_id", "id_number","place_of_stay", "initial_investment_amount", "mode_of_payment", "receipt_number", "contact", "email"};				
				
				// pdtCat is matched case-insensitively. An unmatched category such as "xyz" leaves
				// url empty, so no call is made and the default "06" reply is returned.
				url = ""; 
				pdtCat = pdtCat.toLowerCase(); 				
				
				// HIP skips this list because its branch below builds a longer one with duration
				// and i_option.
				if (!pdtCat.equals("hip")) {
					valueStr = buildValues(values,keys);
				}
				
				if (!pdtCat.isEmpty()) {
					if (pdtCat.equals("epc")) {
						url = CREATE_EPC;
					}else if (pdtCat.equals("aic")) {
						url = CREATE_AIC;
					}else if (pdtCat.equals("hip")) {
						// HIP registration also sends duration and investment option
						String[] valuesHIP =  {firstName, lastName, dateOfBirth, idType, idNumber, placeOfStay, amount, mode, recNumber, contact, email,duration,iOption };				
						String[] keysHIP =  {"firstname", "lastname", "date_of_birth", "type_of_id", "id_number","place_of_stay", "initial_investment_amount", "mode_of_payment", "receipt_number","contact", "email","duration","i_option"};	
						
						valueStr = buildValues(valuesHIP,keysHIP);
						url = CREATE_HIP;
						
					}
					if (!url.isEmpty()) {
						String[] response= makeCall(url, null, valueStr,transType); 						
						
						statusCode = response[0];
						msg = response[1];
						
					}
				}else {
					msg += "No Product Category found.";
				}
			}else if (transType.equals("statement")) {
				
				String accNo = (data.containsKey("account_no")) ? data.get("account_no") : "";				
				String startDate = (data.containsKey("start_date")) ? data.get("start_date") : "";
				String endDate = (data.containsKey("end_date")) ? data.get("end_date") : "";
				String email = (data.containsKey("email")) ? data.get("email") : "";
				
				String[] values =  {accNo, startDate, endDate, email};				
				String[] keys =  {"account_no", "start_date", "end_date", "email"};				

				valueStr = buildValues(values,keys);
				if (!STMT_URL.isEmpty()) {
					String[] response= makeCall(STMT_URL, null, valueStr,transType); 	
					statusCode = response[0];
					msg = response[1];
				}
			}else if (transType.equals("verify")) {
				
				// A non-empty account number takes precedence. Only when it is empty is the
				// contact sent, which makes makeCall use GET with the query appended to
				// VERIFY_URL.
				String accNo = (data.containsKey("account_number")) ? data.get("account_number") : "";				
				
				if (accNo.isEmpty()) {
					String contact = (data.containsKey("contact")) ? data.get("contact") : "";
					String[] values =  {contact};				
					String[] keys =  {"contact"};
					valueStr = buildValues(values,keys);
				}else{
					String[] values =  {accNo};				
					String[] keys =  {"account_number"};
					valueStr = buildValues(values,keys);
				}
				
				
				
				if (!VERIFY_URL.isEmpty()) {
					String[] response= makeCall(VERIFY_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}
			}else if (transType.equals("payment")) {
				
				String accNo = (data.containsKey("account_no")) ? data.get("account_no") : "";				
				String amount = (data.containsKey("deposit_amount")) ? data.get("deposit_amount") : "";
				String mode = (data.containsKey("mode_of_payment")) ? data.get("mode_of_payment") : "";
				String recNo = (data.containsKey("receipt_number")) ? data.get("receipt_number") : "";
				
				String[] values =  {accNo, amount, mode, recNo};				
				String[] keys =  {"account_no", "deposit_amount", "mode_of_payment", "receipt_number"};				

				valueStr = buildValues(values,keys);				
				
				if (!PAYMENT_URL.isEmpty()) {
					String[] response= makeCall(PAYMENT_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}
			}else if (transType.equals("redemption")) {
				String accNo = (data.containsKey("account_no")) ? data.get("account_no") : "";				
				String amount = (data.containsKey("redemption_amount")) ? data.get("redemption_amount") : "";
				String mode = (data.containsKey("mode_of_redemption")) ? data.get("mode_of_redemption") : "";
				String recNo = (data.containsKey("receipt_number")) ? data.get("receipt_number") : "";
				
				String[] values =  {accNo, amount, mode, recNo};				
				String[] keys =  {"account_no", "redemption_amount", "mode_of_redemption", "receipt_number"};				

				valueStr = buildValues(values,keys);				
				
				if (!REDEMPTION_URL.isEmpty()) {
					String[] response= makeCall(REDEMPTION_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}
			}else if (transType.equals("add product")) {
				String contact = (data.containsKey("contact")) ? data.get("contact") : "";				
				String accType = (data.containsKey("account_type")) ? data.get("account_type") : "";
				String fundSource = (data.containsKey("source_of_fund")) ? data.get("source_of_fund") : "";
				String invKnowledge = (data.containsKey("investment_knowlegde")) ? data.get("investment_knowlegde") : "";
				String topUp = (data.containsKey("top_up")) ? data.get("top_up") : "";
				String invType = (data.containsKey("investment_type")) ? data.get("investment_type") : "";				
				
				String[] values =  {contact, accType, fundSource, invKnowledge, topUp, invType};				
				String[] keys =  {"contact", "account_type", "source_of_fund", "investment_knowlegde", "top_up", "investment_type"};				

				valueStr = buildValues(values,keys);				
				
				if (!ADD_PRODUCT_URL.isEmpty()) {
					String[] response= makeCall(ADD_PRODUCT_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}				
			}else if (transType.equals("check customer")) {
				String contact = (data.containsKey("contact")) ? data.get("contact") : "";				
				
				String[] values =  {contact};				
				String[] keys =  {"contact"};				

				valueStr = buildValues(values,keys);	
				
				if (!CHECK_CUST_URL.isEmpty()) {
					String[] response= makeCall(CHECK_CUST_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}
			}else if (transType.equals("update pin")) {
				String contact = (data.containsKey("contact")) ? data.get("contact") : "";				
				String pin = (data.containsKey("pin")) ? data.get("pin") : "";				
				
				String[] values =  {contact, pin};				
				String[] keys =  {"contact", "pin"};				

				valueStr = buildValues(values,keys);				
				
				if (!UPDATE_PIN_URL.isEmpty()) {
					String[] response= makeCall(UPDATE_PIN_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}				
			}else if (transType.equals("balance check")) {

				String accNo = (data.containsKey("account_no")) ? data.get("account_no") : "";				
				String pin = (data.containsKey("pin")) ? data.get("pin") : "";				
				
				String[] values =  {accNo,pin};				
				String[] keys =  {"account_no","pin"};				

				valueStr = buildValues(values,keys);				
				
				if (!BALANCE_CHECK_URL.isEmpty()) {
					String[] response= makeCall(BALANCE_CHECK_URL, null, valueStr,transType);
					statusCode = response[0];
					msg = response[1];					
				}				
			}
			
		}else {
			msg += "No transType found";
		}
		
		// JSON responses are embedded as-is, plain text is quoted
		if (msg != null && !msg.isEmpty() && msg.startsWith("{\"")){
			return "{\"status\": \"" + statusCode + "\", \"msg\": " + msg + "}";
		}else {
			// Backslashes are doubled before quotes are escaped, so the added escape backslashes
			// are not doubled again. For example, a"b\c becomes a\"b\\c.
			return "{\"status\": \"" + statusCode + "\", \"msg\": \"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		}
	}
	
	/**
	 * Joins each key with its URL-encoded value using "&", with no leading separator. For example,
	 * keys {"contact","pin"} and values {"024 1","12"} give "contact=024+1&pin=12". Empty arrays
	 * give "". A keys array shorter than values throws ArrayIndexOutOfBoundsException.
	 */
	public static String buildValues(String[] values, String[] keys){
		String valueStr ="";
		for(int i=0; i < values.length; i++) {
			if (!valueStr.isEmpty()) {
				valueStr += "&";
			}
			valueStr += keys[i] + "=" + encodeValue(values[i]);
		}
		return valueStr;
	}
	
	private static String encodeValue(String value) {
		// String.valueOf turns a null value into the literal text "null", which is then sent.
		String text = String.valueOf(value);
		try {
			// UTF-8 is a charset every Java platform must support, so the raw-text fallback below
			// is not expected to run.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	/**
	 * Returns {statusCode, message}. The message is either a local summary, the response body, or
	 * the status line plus an error text.
	 */
	public static String[] makeCall(String url,String action_URL, String postData, String transType) throws Exception {
		String result ="";
		String statusCode = "06";
		boolean isGet = false, isPut =false;
		

		// PIN updates and contact verification pass their parameters in the URL
		if (transType.toLowerCase().equals("update pin")) {
			isPut = true;
			// postData is appended verbatim with nothing inserted between it and the configured
			// URL. The setting must supply any "?" itself, and no body is written for PUT.
			url += postData;
		}else if (transType.toLowerCase().contains("verify") && postData.toLowerCase().contains("contact")) {
			isGet = true;
			url += postData;
		}
		
		try {									
			// The trust store is read from disk on every call. The resulting TLS context trusts
			// only the certificates in that store. It is attached only when the URL gives an HTTPS
			// connection; a plain http URL ignores it.
			KeyStore keyStore = KeyStore.getInstance("JKS");
			FileInputStream fis = new FileInputStream(T_STORE_PATH);
			keyStore.load(fis, T_STORE_PASSWORD.toCharArray());
			fis.close();
			
			String algorithm = TrustManagerFactory.getDefaultAlgorithm();            
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
			tmf.init( keyStore );
			
			SSLContext context = SSLContext.getInstance( "TLS" );
			context.init( null, tmf.getTrustManagers(), null );
			
			URL obj = new URL(url);
			
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(context.getSocketFactory());
			}
			// Builds a Basic authorization value as Base64 of "username:password". getBytes uses
			// the platform default charset.
			String authString = HMI_USERNAME+":"+HMI_PASSWORD;
			byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
			String authStringEnc = new String(authEncBytes);
			
			con.setRequestProperty ("Authorization", "Basic "+authStringEnc);
			con.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");

			con.setDoOutput(true);
			if (isGet) {
				con.setRequestMethod("GET");
			}else if (isPut) {
				con.setRequestMethod("PUT");
			}else {
				con.setRequestMethod("POST");

				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(postData);
				wr.flush();
				wr.close();
			}
			
			// This call sends the request. result then starts as "Response Code:: N", which the
			// checks further down rely on.
			int responseCode = con.getResponseCode();
			BufferedReader in = null;
			result = "Response Code:: " + responseCode;
			// On 200, registration and statement are summarised locally and their body is left
			// unread. Other types queue the body for reading.
			if (responseCode == HttpURLConnection.HTTP_OK) {				
				statusCode = "00";				
				
				if (transType.toLowerCase().equals("registration")) {
					// no response body is read for registration
					result += " - Account successfully created.";
				}else if (transType.toLowerCase().equals("statement")) {
					// Unlike the other summaries, this one has no leading space after the code.
					result += "- Statement request received successfully";
				}else {
					in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				}
			} else if (responseCode == HttpURLConnection.HTTP_CREATED) {
				statusCode = "00";
				// Creations are summarised locally. Any other 201 answer has its body read.
				if (transType.toLowerCase().equals("registration")) {
					result += " - Account successfully created.";
				}else if (transType.toLowerCase().equals("payment") || transType.toLowerCase().equals("redemption") ) {
					result += " - Payment record successfully saved.";
				}else if (transType.toLowerCase().equals("add product")) {
					result += " - New product successfully added.";
				}else {
					in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				}				
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// If the server sends no ERROR-MESSAGE header, getHeaderField returns null and the
				// text "null" is appended.
				result += " - " + con.getHeaderField("ERROR-MESSAGE"); 
			}else {
				// Any other status code keeps statusCode at "06". Only registration gets an extra
				// message; for other types the message is just the status line.
				if (transType.toLowerCase().equals("registration")) 
					result += " - Failed to created account";
			}		
			StringBuffer response = new StringBuffer();

			// in is set only on 200 or 201 answers that were not summarised locally. Otherwise
			// response stays empty.
			if (in != null) {
				String inputLine;				
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine); 
				}
				in.close();							
			}
			// a bare status line means the body itself is the result
			if (result.isEmpty() || result.endsWith("200") || result.endsWith("201")) {
				result = response.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			statusCode = "06";
			result += " - " + e.getMessage();
		}
		
		return new String[]{statusCode, result}; 
	}


}
