/*
 * Drives MainClass's query and process entry points end to end, sending request JSON whose
 * otherinfo field holds '#'-separated fields to an HmiServer that runs for the whole class. The
 * helpers wrap the fields into the request, parse the node's reply, and unwrap the 'fault' string,
 * which on success carries the HMI JSON body as text. HmiServer keeps every customer and account
 * in memory for as long as it runs. For that reason each test registers its own customer under a
 * fresh contact taken from a shared counter, so no test depends on another test's data or on test
 * order.
 */
package com.velsalin.HMIService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import hmi.HmiServer;

import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs through MainClass, as the VAS host calls it, against the HMI stand-in on the port
// that cfg/hmi.properties names.
public class MainClassTest {

    /**
     * Shared by all tests. Accounts and customers made by earlier tests stay in this server's maps
     * until stopHmi.
     */
    static HttpsServer hmi;
    /**
     * This counter is static, so it keeps counting across the new instance JUnit makes for each
     * test. '0' + 240000000 gives contact 0240000000, then 0240000001, and so on. HmiServer
     * answers 409 to a contact that is already registered, so reusing a value would make
     * registration fail.
     */
    static long contacts = 240000000L;
    /**
     * Each test gets a new MainClass; only the server state carries over between tests.
     */
    final MainClass node = new MainClass();

    @BeforeClass
    public static void startHmi() throws Exception {
        // HmiServer.start opens cfg/hmi.properties and its key store by relative paths, so the
        // tests must run with the project root as the working directory.
        hmi = HmiServer.start(new URL(HMIValue.STMT_URL).getPort());
    }

    @AfterClass
    public static void stopHmi() {
        // A delay of zero stops the server without waiting for exchanges still in progress.
        hmi.stop(0);
    }

    /**
     * The request carries only otherinfo. A reply that is not a JSON object fails the test with a
     * parse or state exception.
     */
    JsonObject query(String otherinfo) {
        Map<String, String> request = new HashMap<>();
        request.put("otherinfo", otherinfo);
        return JsonParser.parseString(node.query(new Gson().toJson(request))).getAsJsonObject();
    }

    JsonObject process(String reference, String amount, String otherinfo, String client, String mac) {
        Map<String, String> request = new HashMap<>();
        request.put("reference", reference);
        request.put("amount", amount);
        request.put("otherinfo", otherinfo);
        request.put("client", client);
        request.put("mac", mac);
        return JsonParser.parseString(node.process(new Gson().toJson(request))).getAsJsonObject();
    }

    /**
     * Asserts the success code "00", showing the whole reply if it is missing. It then parses the
     * fault text, which holds the HMI body: for verify# that is a customer object or an account
     * object.
     */
    static JsonObject fault(JsonObject reply) {
        assertEquals(reply.toString(), "00", reply.get("error").getAsString());
        return JsonParser.parseString(reply.get("fault").getAsString()).getAsJsonObject();
    }

    JsonObject register(String category, String contact) {
        // The opening amount 500 is the balance that later tests start from, and the contact is
        // the eleventh field after the type.
        return query("registration#" + category + "#Ama#Mensah#1990-01-01#Ghana Card#GHA-1#Accra#500#cash#R1#"
                + contact + "#ama@example.com#12#A");
    }

    // Registers a new customer with a 500 account of the category and gives its contact and account number.
    String[] newCustomer(String category) {
        // The post-increment uses the current value and advances the shared counter for the next
        // caller.
        String contact = "0" + contacts++;
        assertEquals("Response Code:: 201 - Account successfully created.", register(category, contact).get("fault").getAsString());
        // Verifying by contact returns the customer, whose accounts list holds only the account
        // just opened. Element 0 is its number: 1000000000001 for the first account the server
        // ever opens.
        return new String[]{contact, fault(query("verify#" + contact)).get("accounts").getAsJsonArray().get(0).getAsString()};
    }

    double balance(String account) {
        // Verifying by account number returns the account object, whose balance is read here.
        return fault(query("verify#" + account)).get("balance").getAsDouble();
    }

    @Test
    public void registrationOpensAnAccountOfTheCategoryWithTheAmount() {
        for (String category : new String[]{"EPC", "HIP"}) {
            // The server opens one account per registration under accounts/epc or accounts/hip,
            // typed by the upper-cased path.
            JsonObject opened = fault(query("verify#" + newCustomer(category)[1]));
            assertEquals(category, opened.get("account_type").getAsString());
            assertEquals(500, opened.get("balance").getAsDouble(), 0);
        }
    }

    @Test
    public void statementIsRequested() {
        JsonObject reply = query("statement#" + newCustomer("EPC")[1] + "#2026-01-01#2026-12-01#ama@example.com");
        assertEquals("00", reply.get("error").getAsString());
        // The fault here is a fixed confirmation text, not the server's body.
        assertEquals("Response Code:: 200- Statement request received successfully", reply.get("fault").getAsString());
    }

    @Test
    public void verifyByContactAndByAccountNumber() {
        String[] customer = newCustomer("EPC");
        JsonObject byContact = fault(query("verify#" + customer[0]));
        assertEquals("Ama", byContact.get("firstname").getAsString());
        assertEquals(customer[1], byContact.get("accounts").getAsJsonArray().get(0).getAsString());
        // Verifying by account number nests the holder's customer object under "holder".
        assertEquals(customer[0], fault(query("verify#" + customer[1])).get("holder").getAsJsonObject().get("contact").getAsString());
    }

    @Test
    public void paymentAddsToTheBalance() {
        String account = newCustomer("EPC")[1];
        assertEquals("Response Code:: 201 - Payment record successfully saved.",
                query("payment#" + account + "#50#cash#R9").get("fault").getAsString());
        // 500 opening plus the 50 payment gives 550.
        assertEquals(550, balance(account), 0);
    }

    @Test
    public void redemptionTakesFromTheBalanceButNotMore() {
        String account = newCustomer("EPC")[1];
        assertEquals("00", query("redemption#" + account + "#20#R10#cash").get("error").getAsString());
        JsonObject refused = query("redemption#" + account + "#2000#R11#cash");
        // 2000 is more than the 480 left, so the server answers 400 and the node reports error
        // "06".
        assertEquals("06", refused.get("error").getAsString());
        assertEquals("Transaction failed: Response Code:: 400", refused.get("fault").getAsString());
        // 500 - 20 = 480. The refused redemption took nothing.
        assertEquals(480, balance(account), 0);
    }

    @Test
    public void addProductOpensASecondAccount() throws Exception {
        String contact = newCustomer("EPC")[0];
        assertEquals("Response Code:: 201 - New product successfully added.",
                query("add product#" + contact + "#HIP#salary#basic#100#long term").get("fault").getAsString());
        // The added product opens a second account, with a zero balance, under the same customer.
        assertEquals(2, fault(query("check customer#" + contact)).get("accounts").getAsJsonArray().size());
        // the public makeCall matches the transType in any case
        assertEquals("Response Code:: 201 - New product successfully added.", HMIValue.makeCall(HMIValue.ADD_PRODUCT_URL, null,
                HMIValue.buildValues(new String[]{contact, "AIC"}, new String[]{"contact", "account_type"}), "Add Product")[1]);
    }

    @Test
    public void checkCustomerGivesTheCustomer() {
        String contact = newCustomer("EPC")[0];
        // check customer returns the customer object, keyed by contact.
        assertEquals(contact, fault(query("check customer#" + contact)).get("contact").getAsString());
    }

    @Test
    public void updatedPinOpensTheBalanceCheck() {
        StringWriter logged = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        // Captures everything the node logs during the steps below, so the log can be checked for
        // the PIN.
        node.getLog().addAppender(appender);
        String[] customer = newCustomer("EPC");
        assertEquals("00", query("update pin#" + customer[0] + "#4321").get("error").getAsString());
        // The server compares this PIN with the one just set; a wrong or unset PIN would give 404.
        // The balance is still the opening 500.
        assertEquals(500, fault(query("balance check#" + customer[1] + "#4321")).get("balance").getAsDouble(), 0);
        node.getLog().removeAppender(appender);
        // the PIN stays out of the log
        assertTrue(logged.toString().contains("balance check#" + customer[1] + "#****"));
        assertFalse(logged.toString(), logged.toString().contains("#4321"));
    }

    @Test
    public void processPaysOnlyWithTheRightMac() {
        String account = newCustomer("EPC")[1];
        String otherinfo = "payment#" + account + "#50.00#cash#R1001";
        // The expected MAC is the MD5 hex of reference, amount, otherinfo and client concatenated
        // in that order.
        String mac = DigestUtils.md5Hex("R1001" + "50.00" + otherinfo + "Console");
        // A wrong MAC gives "63", and the unchanged 500 balance below shows the payment was not
        // made.
        assertEquals("63", process("R1001", "50.00", otherinfo, "Console", "wrong").get("error").getAsString());
        assertEquals(500, balance(account), 0);
        // The upper-cased digest is accepted, so case does not matter in the MAC comparison. Then
        // 500 + 50.00 gives 550.
        assertEquals("00", process("R1001", "50.00", otherinfo, "Console", mac.toUpperCase()).get("error").getAsString());
        assertEquals(550, balance(account), 0);
    }

    @Test
    public void registrationNeedsAKnownCategory() {
        String contact = "0" + contacts++;
        // An empty category fails with a named reason, while the unknown "XYZ" fails with an empty
        // reason. Both calls use one contact, because neither registers it.
        assertEquals("Transaction failed: Failed to process request. Reason:: No Product Category found.",
                register("", contact).get("fault").getAsString());
        assertEquals("Transaction failed: Failed to process request. Reason:: ", register("XYZ", contact).get("fault").getAsString());
    }

    @Test
    public void requestWithoutAKnownTransTypeFails() {
        // An empty transType gives a bare failure, while an unrecognised one such as "transfer"
        // carries a reason.
        assertEquals("Transaction failed", query("#0241234567").get("fault").getAsString());
        assertEquals("Transaction failed: Failed to process request. Reason:: No transType found",
                query("transfer#0241234567").get("fault").getAsString());
    }

    @Test
    public void notFoundReasonReachesTheReply() {
        // The reason that HmiServer puts in its ERROR-MESSAGE header with the 404 comes through
        // into the fault.
        assertEquals("Transaction failed: Response Code:: 404 - Customer not found",
                query("check customer#0200000000").get("fault").getAsString());
    }

    @Test
    public void tooFewFieldsAnswer99() {
        // A statement with only an account, and a payment with only an account, both have too few
        // fields and give "99".
        assertEquals("99", query("statement#1000000000001").get("error").getAsString());
        assertEquals("99", process("R1", "5", "payment#1000000000001", "POS", "").get("error").getAsString());
    }

    @Test
    public void channelCodes() {
        // The names are matched regardless of case, as "pos" and "SMSINTERFACE" show. An unlisted
        // channel such as "Teller" gives "99".
        assertEquals("01", MainClass.getChannelCode("webconnectplus"));
        assertEquals("02", MainClass.getChannelCode("SMSINTERFACE"));
        assertEquals("03", MainClass.getChannelCode("pos"));
        assertEquals("05", MainClass.getChannelCode("Console"));
        assertEquals("09", MainClass.getChannelCode("FundGatePlus"));
        assertEquals("99", MainClass.getChannelCode("Teller"));
    }

    @Test
    public void buildValuesEncodesValuesOnly() {
        // Only the values are form-encoded: space becomes '+', '&' becomes %26 and '@' becomes
        // %40. The names are kept as given and the pairs are joined with '&'. Empty arrays give an
        // empty string.
        assertEquals("contact=a+b&e_mail=x%26y%40z", HMIValue.buildValues(new String[]{"a b", "x&y@z"}, new String[]{"contact", "e_mail"}));
        assertEquals("", HMIValue.buildValues(new String[0], new String[0]));
    }

    @Test
    public void giveValueEmbedsJsonAndQuotesText() throws Exception {
        TreeMap<String, String> check = new TreeMap<>();
        check.put("transType", "Check Customer");
        check.put("contact", newCustomer("EPC")[0]);
        // For a known transType and a registered contact, the server's JSON reply is embedded as
        // an object under "msg".
        assertTrue(JsonParser.parseString(HMIValue.giveValue(check)).getAsJsonObject().get("msg").isJsonObject());
        JsonObject text = JsonParser.parseString(HMIValue.giveValue(new TreeMap<>())).getAsJsonObject();
        // With no transType at all, "msg" is the plain reason text instead.
        assertEquals("Failed to process request. Reason:: No transType found", text.get("msg").getAsString());
    }
}
