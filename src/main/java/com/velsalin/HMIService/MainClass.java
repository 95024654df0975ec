/*
 * Handles payment and query requests that arrive as JSON strings, forwards each to HMIValue as a
 * sorted key/value map and turns the reply back into the request map. process splits the otherinfo
 * field on '#' and checks an MD5 MAC over reference, amount, otherinfo and client before anything
 * is forwarded. It records the outcome in a TPay and passes it to the inherited save. query
 * forwards otherinfo with no MAC check and logs with the PIN masked by hidePin. Both go through
 * callHMI, which picks field names from the first '#' part, and both answer by adding error and
 * fault entries to the parsed request map, so the reply echoes the request's own fields.
 */
package com.velsalin.HMIService;

import com.velsalin.vas.host.TPay;
import com.velsalin.vas.host.VASNode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class MainClass extends VASNode {

    /**
     * Logger built by the inherited configure under the name HMI; process and query write their
     * request, MAC and reply traces to it.
     */
    Logger log = configure("HMI");

    public Logger getLog() {
        return log;
    }

    public static void main(String[] args) {
        // The empty array makes callHMI split the request string itself, so this runs a single
        // fixed balance check and prints the status and message.
        String response = callHMI(new String[0], "balance check#1000000000001#1111");
        String status = "000";
        String msg = "something";
        try {
            System.out.println("\nResponse:: " + response);
            if (response != null && !response.isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonObject respObj = parser.parse(response).getAsJsonObject();
                status = respObj.get("status").getAsString();
                if (status.equals("00")) {
                    try {
                        // Gson's getAsJsonObject throws IllegalStateException when msg is a plain
                        // string, so the catch reads msg as text instead; this covers both reply
                        // shapes.
                        msg = respObj.get("msg").getAsJsonObject().toString();
                    } catch (IllegalStateException iE) {
                        msg = respObj.get("msg").getAsString();
                    }
                } else {
                    msg = respObj.get("msg").getAsString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Status is:: " + status + " && msg is:: " + msg);
    }

    @Override
    public String process(String json) {
        Gson gson = new Gson();
        TPay tpay = new TPay();
        // The reply is this same map with error and fault added, so every request field is echoed
        // back to the caller.
        Map jmap = gson.fromJson(json, Map.class);
        String returnJson = null;
        log.info("::[PROCESS RECEIVED]: " + json);
        try {
            String accountNo, paymentDetails, mobile,
                    transDate, amount, alias, mac, reference, bank, channel;
            paymentDetails = (String) jmap.get("otherinfo");
            amount = (String) jmap.get("amount");
            // otherinfo is expected as type#account#amount#mode#reference, for example
            // "payment#123#500#cash#R1" gives account 123, amount 500 and reference R1. Fewer than
            // five parts throws here and ends in the error 99 path.
            String[] payDetailsParts = paymentDetails.split("#");
            accountNo = payDetailsParts[1];
            String amountStr = payDetailsParts[2];
            String paymentMode = payDetailsParts[3];
            reference = payDetailsParts[4];
            mobile = (String) jmap.get("mobile");
            transDate = (String) jmap.get("date");
            alias = (String) jmap.get("alias");
            bank = (String) jmap.get("bank");
            channel = (String) jmap.get("client");
            mac = (String) jmap.get("mac");
            log.info("::[MAC RECEIVED]: " + mac);
            // The MAC input joins trimmed reference, the JSON amount, trimmed otherinfo and client
            // with no separators. For the example above with amount 500 and client POS it is
            // "R1500payment#123#500#cash#R1POS".
            String strToMac = (reference.trim()) + amount + paymentDetails.trim() + channel;
            log.info("::[strToMac]: " + strToMac);
            String sysmac = getMD5(strToMac);
            log.info("::[MAC GENERATED]: " + sysmac);
            // Both sides are trimmed and upper-cased, so a MAC sent in either hex case matches. On
            // a mismatch nothing is sent to HMI and error 63 is returned.
            if (sysmac.trim().toUpperCase().equals(mac.trim().toUpperCase())) {
                // The amount saved comes from the third otherinfo part, not from the top-level
                // amount field that went into the MAC.
                tpay.setAmount(Double.parseDouble(amountStr));
                tpay.setChannel(getChannelCode(channel));
                tpay.setType("BILL");
                tpay.setMobile(mobile);
                tpay.setMerchantCode(alias);
                tpay.setResponseDate(transDate);
                tpay.setSubscriber(accountNo);
                tpay.setUniqueId(reference);
                tpay.setMerchantId(alias);
                tpay.setBatchNo(mac);
                // The split otherinfo parts go on as they are, so for a payment the parts after
                // the type fill account_no, deposit_amount, mode_of_payment and receipt_number in
                // that order.
                String paymentResponse = callHMI(payDetailsParts, null);
                log.info("::[HMI PROCESS RETURNED]: " + paymentResponse);
                String msg = "";
                if (paymentResponse != null && !paymentResponse.isEmpty()) {
                    JsonParser parser = new JsonParser();
                    JsonObject respObj = parser.parse(paymentResponse).getAsJsonObject();
                    String status = respObj.get("status").getAsString();
                    // Only status 00 marks the TPay as processed (processStatus 1). Any other
                    // status, or an empty reply, gives TPay status 05 and error 06.
                    if (status.equals("00")) {
                        tpay.setStatus("00");
                        tpay.setProcessStatus("1");
                        try {
                            msg = respObj.get("msg").getAsJsonObject().toString();
                        } catch (IllegalStateException iE) {
                            msg = respObj.get("msg").getAsString();
                        }
                        tpay.setNote(msg);
                        jmap.put("error", "00");
                        jmap.put("fault", msg);
                    } else {
                        msg = respObj.get("msg").getAsString();
                        tpay.setStatus("05");
                        tpay.setProcessStatus("0");
                        tpay.setNote(msg);
                        jmap.put("error", "06");
                        jmap.put("fault", msg);
                    }
                } else {
                    tpay.setStatus("05");
                    tpay.setProcessStatus("0");
                    msg = "Failed to get a response from HMI";
                    tpay.setNote(msg);
                    jmap.put("error", "06");
                    jmap.put("fault", msg);
                }
            } else {
                log.info("Security Violation");
                jmap.put("error", "63");
                jmap.put("fault", "Security violation");

                tpay.setStatusDescription("Security violation");
                tpay.setStatus("06");
                tpay.setProcessStatus("0");
                tpay.setNote("Security violation");
            }
            // Set after every branch, so the saved record carries the reference and issuing bank
            // even after a security violation.
            tpay.setUniqueId(reference);
            tpay.setIssuerCode(bank);

            log.info("::[TPAY DATA]: " + gson.toJson(tpay));
            returnJson = gson.toJson(jmap);
            log.info("::[PROCESS RETURNED]: " + returnJson);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            jmap.put("error", "99");
            jmap.put("fault", "Exception returned: " + e.getMessage());
            jmap.put("otherinfo", "Failed to get expected response.");
            log.info("::[ERROR]: " + e.getMessage());
            e.printStackTrace();
            tpay.setNote("An error occured processing request");
            tpay.setStatus("06");
            tpay.setProcessStatus("0");
            returnJson = gson.toJson(jmap);
        }
        // Runs after the try and after the catch, so a TPay is saved both on success and on a
        // caught failure.
        save(tpay);
        return returnJson;
    }

    public static String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the sender must hash the same bytes
            // for the MACs to match.
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 keeps the number non-negative so toString(16) has no minus sign. It drops
            // leading zero digits, though, which the padding below restores.
            BigInteger number = new BigInteger(1, messageDigest);
            String hashtext = number.toString(16);
            // Zero pad to the full 32 hex chars.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String query(String json) {
        String returnJson = null;
        Map jmap = new Gson().fromJson(json, Map.class);
        // The raw request is logged only through hidePin, so a balance-check or update-pin PIN
        // never reaches the log unmasked.
        log.info(":: [QUERY RECEIVED]: " + hidePin(json));
        try {
            String queryString = (String) jmap.get("otherinfo");
            String[] queryParts = queryString.split("#");
            String response = callHMI(queryParts, null);
            // Stays 06 unless HMI answers with status 00. Failures also get a "Transaction failed"
            // prefix on the fault text.
            String respCode = "06";
            System.out.println("\nResponse:: " + response);
            String status = "000";
            String msg = "something went wrong";
            if (response != null && !response.isEmpty()) {
                JsonParser parser = new JsonParser();
                JsonObject respObj = parser.parse(response).getAsJsonObject();
                status = respObj.get("status").getAsString();
                if (status.equals("00")) {
                    respCode = "00";
                    try {
                        msg = respObj.get("msg").getAsJsonObject().toString();
                    } catch (IllegalStateException iE) {
                        msg = respObj.get("msg").getAsString();
                    }
                    jmap.put("error", respCode);
                    jmap.put("fault", msg);
                } else {
                    msg = respObj.get("msg").getAsString();
                    jmap.put("error", respCode);
                    jmap.put("fault", "Transaction failed: " + msg);
                }
            } else {
                jmap.put("error", respCode);
                jmap.put("fault", "Transaction failed");
            }
            returnJson = new Gson().toJson(jmap);
            log.info(":: [QUERY RETURNED]: " + hidePin(returnJson));
        } catch (Exception e) {
            System.out.println(e.getMessage());
            jmap.put("error", "99");
            jmap.put("fault", "Exception returned: " + e.getMessage());
            jmap.put("otherinfo", "Failed to get expected response.");
            log.info(":: [ERROR]: " + e.getMessage());
            returnJson = new Gson().toJson(jmap);
        }
        return returnJson;
    }

    // The PIN of a balance check or PIN update is masked before the request is logged.
    static String hidePin(String json) {
        // Case-insensitive, and it masks only the field after the second '#'. For example "balance
        // check#1000000000001#1111" becomes "balance check#1000000000001#****".
        return json.replaceAll("(?i)((?:balance check|update pin)#[^#\"]*#)[^#\"]*", "$1****");
    }

    /**
     * Builds the HMI request from '#'-separated parts, where part 0 names the transaction and
     * later parts fill that transaction's keys by position. It returns null when the type is empty
     * and "" when HMIValue throws, and callers treat both as no response.
     */
    private static String callHMI(String[] args, String request) {

        String transType = "";
        String val = "";
        if (args.length == 0) {
            // Only used when no parts are given, as main does; callers that pass parts leave
            // request null.
            args = request.split("#");
        }
        transType = args[0];
        val = args.length > 1 ? args[1] : "";

        String response = "";
        TreeMap<String, String> mapReq = new TreeMap<>();
        ArrayList<String> keys = new ArrayList<>();

        if (!transType.isEmpty()) {
            // Matching is case-insensitive, but the stored transType is always the lower-case
            // form. An unknown type adds no keys, so HMIValue receives an empty map.
            if (transType.toLowerCase().equals("registration")) {
                mapReq.put("transType", "registration");
                keys.add("category");
                keys.add("first_name");
                keys.add("last_name");
                keys.add("date_of_birth");
                keys.add("id_type");
                keys.add("id_number");
                keys.add("place_of_stay");
                keys.add("amount");
                keys.add("payment_mode");
                keys.add("reference");
                keys.add("contact");
                keys.add("email");
                keys.add("duration");
                keys.add("i_option");
            } else if (transType.toLowerCase().equals("statement")) {
                mapReq.put("transType", "statement");
                keys.add("account_no");
                keys.add("start_date");
                keys.add("end_date");
                keys.add("email");
            } else if (transType.toLowerCase().equals("verify")) {
                mapReq.put("transType", "verify");
                // Picks the key by the length of part 1: "verify#0241234567" (10 characters) is
                // sent as contact, and a 13-character value such as 1000000000001 as
                // account_number.
                if (val.length() < 13) {
                    keys.add("contact");
                } else {
                    keys.add("account_number");
                }
            } else if (transType.toLowerCase().equals("payment")) {
                mapReq.put("transType", "payment");
                keys.add("account_no");
                keys.add("deposit_amount");
                keys.add("mode_of_payment");
                keys.add("receipt_number");
            } else if (transType.toLowerCase().equals("redemption")) {
                mapReq.put("transType", "redemption");
                keys.add("account_no");
                keys.add("redemption_amount");
                keys.add("receipt_number");
                keys.add("mode_of_redemption");
            } else if (transType.toLowerCase().equals("add product")) {
                mapReq.put("transType", "add product");
                keys.add("contact");
                keys.add("account_type");
                keys.add("source_of_fund");
                keys.add("investment_knowlegde");
                keys.add("top_up");
                keys.add("investment_type");
            } else if (transType.toLowerCase().equals("check customer")) {
                mapReq.put("transType", "check customer");
                keys.add("contact");
            } else if (transType.toLowerCase().equals("update pin")) {
                mapReq.put("transType", "update pin");
                keys.add("contact");
                keys.add("pin");
            } else if (transType.toLowerCase().equals("balance check")) {
                mapReq.put("transType", "balance check");
                keys.add("account_no");
                keys.add("pin");
            }
            // Key i takes part i+1, so parts beyond the listed keys are ignored. Too few parts
            // throw ArrayIndexOutOfBoundsException before the try below, and that exception
            // reaches the caller's catch.
            for (int i = 0; i < keys.size(); i++) {
                mapReq.put(keys.get(i), args[i + 1]);
            }
            try {
                // Exceptions from HMIValue are only printed, which leaves response as "" for the
                // caller to handle.
                response = HMIValue.giveValue(mapReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return response;
    }

    /**
     * Compares without regard to case, so "pos" and "POS" both give 03, and any unlisted client
     * name gives 99.
     */
    public static String getChannelCode(String channel) {
        String response;
        if (channel.equalsIgnoreCase("Payoutlet") || channel.equalsIgnoreCase("webconnectplus")) {
            response = "01";
        } else if (channel.equalsIgnoreCase("MobileGate") || channel.equalsIgnoreCase("Smsinterface") || channel.equalsIgnoreCase("billprocessor")) {
            response = "02";
        } else if (channel.equalsIgnoreCase("POS")) {
            response = "03";
        } else if (channel.equalsIgnoreCase("Console")) {
            response = "05";
        } else if (channel.equalsIgnoreCase("FundGate") || channel.equalsIgnoreCase("FundGatePlus")) {
            response = "09";
        } else {
            response = "99";
        }
        return response;
    }

}
