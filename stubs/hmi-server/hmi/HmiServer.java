// Stand-in for the HMI REST service, which can't be had here. It keeps customers and accounts in
// memory and answers the requests that HMIValue sends, over HTTPS with the self-signed key
// stubs/hmi-server/hmi-server.p12, to callers holding the Basic credentials of cfg/hmi.properties.
// Start it from the project root: java stubs/hmi-server/hmi/HmiServer.java [port, default 8443]
package hmi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HmiServer {

    static final String KEY_STORE = "stubs/hmi-server/hmi-server.p12", KEY_PASSWORD = "changeit";

    static class Customer {
        String contact, firstname, lastname, email, pin;
        List<String> accounts = new ArrayList<>();
    }

    static class Account {
        String number, type;
        Customer holder;
        BigDecimal balance;
    }

    // A refused request: its status code, and the reason sent in the ERROR-MESSAGE header.
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    final Map<String, Customer> customers = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final String authorization;
    long nextAccount = 1000000000001L;

    HmiServer(String authorization) {
        this.authorization = authorization;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        System.out.println("HMI stand-in listening on https://localhost:" + port + "/hmi/");
    }

    public static HttpsServer start(int port) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("cfg/hmi.properties")) {
            props.load(in);
        }
        String credentials = props.getProperty("HMI_ACCESS_USERNAME") + ":" + props.getProperty("HMI_ACCESS_PASSWORD");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        HmiServer hmi = new HmiServer("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        server.createContext("/hmi/", hmi::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refusal(401, "Wrong credentials");
            }
            Map<String, String> p = params(exchange);
            String path = exchange.getRequestURI().getPath().substring("/hmi/".length());
            int code = 200;
            String body;
            switch (path) {
                case "accounts/epc":
                case "accounts/aic":
                case "accounts/hip":
                    code = 201;
                    body = register(path.substring("accounts/".length()).toUpperCase(), p);
                    break;
                case "accounts/statement":
                    body = json(account(p));
                    break;
                case "accounts/payment":
                    code = 201;
                    Account paid = account(p);
                    paid.balance = paid.balance.add(amount(p, "deposit_amount"));
                    body = json(paid);
                    break;
                case "accounts/redemption":
                    code = 201;
                    Account redeemed = account(p);
                    BigDecimal amount = amount(p, "redemption_amount");
                    if (amount.compareTo(redeemed.balance) > 0) {
                        throw new Refusal(400, "Redemption amount is more than the balance");
                    }
                    redeemed.balance = redeemed.balance.subtract(amount);
                    body = json(redeemed);
                    break;
                case "accounts/product":
                    code = 201;
                    body = json(open(customer(p), required(p, "account_type"), BigDecimal.ZERO));
                    break;
                case "verify":
                    body = p.containsKey("account_number") ? json(account(p)) : json(customer(p));
                    break;
                case "customers/check":
                    body = json(customer(p));
                    break;
                case "customers/pin":
                    Customer customer = customer(p);
                    customer.pin = required(p, "pin");
                    body = "{\"contact\":" + q(customer.contact) + ",\"message\":\"PIN updated\"}";
                    break;
                case "accounts/balance":
                    Account account = account(p);
                    if (account.holder.pin == null || !account.holder.pin.equals(p.get("pin"))) {
                        throw new Refusal(404, "Wrong PIN");
                    }
                    body = "{\"account_no\":" + q(account.number) + ",\"balance\":" + account.balance.toPlainString() + "}";
                    break;
                default:
                    throw new Refusal(404, "Unknown request");
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Refusal refusal) {
            exchange.getResponseHeaders().set("ERROR-MESSAGE", refusal.getMessage());
            exchange.sendResponseHeaders(refusal.code, -1);
        }
        exchange.close();
    }

    String register(String type, Map<String, String> p) throws Refusal {
        String contact = required(p, "contact");
        required(p, "firstname");
        if (customers.containsKey(contact)) {
            throw new Refusal(409, "Contact already registered");
        }
        BigDecimal amount = amount(p, "initial_investment_amount");
        Customer customer = new Customer();
        customer.contact = contact;
        customer.firstname = p.get("firstname");
        customer.lastname = p.get("lastname");
        customer.email = p.get("email");
        customers.put(contact, customer);
        return json(open(customer, type, amount));
    }

    Account open(Customer holder, String type, BigDecimal balance) {
        Account account = new Account();
        account.number = String.valueOf(nextAccount++);
        account.type = type;
        account.holder = holder;
        account.balance = balance;
        accounts.put(account.number, account);
        holder.accounts.add(account.number);
        return account;
    }

    Account account(Map<String, String> p) throws Refusal {
        String number = p.containsKey("account_number") ? p.get("account_number") : p.get("account_no");
        Account account = accounts.get(number);
        if (account == null) {
            throw new Refusal(404, "Account not found");
        }
        return account;
    }

    Customer customer(Map<String, String> p) throws Refusal {
        Customer customer = customers.get(p.get("contact"));
        if (customer == null) {
            throw new Refusal(404, "Customer not found");
        }
        return customer;
    }

    static String required(Map<String, String> p, String name) throws Refusal {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, name + " is required");
        }
        return value;
    }

    static BigDecimal amount(Map<String, String> p, String name) throws Refusal {
        try {
            return new BigDecimal(required(p, name));
        } catch (NumberFormatException e) {
            throw new Refusal(400, name + " is not an amount");
        }
    }

    // Parameters from the query string and the form body together.
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static String json(Customer c) {
        return "{\"contact\":" + q(c.contact) + ",\"firstname\":" + q(c.firstname) + ",\"lastname\":" + q(c.lastname)
                + ",\"email\":" + q(c.email) + ",\"accounts\":[\"" + String.join("\",\"", c.accounts) + "\"]}";
    }

    static String json(Account a) {
        return "{\"account_no\":" + q(a.number) + ",\"account_type\":" + q(a.type) + ",\"balance\":" + a.balance.toPlainString()
                + ",\"holder\":" + json(a.holder) + "}";
    }

    static String q(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
