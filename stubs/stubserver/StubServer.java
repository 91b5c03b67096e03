/*
 * Serves every request on one handler that reads the whole body as JSON and dispatches on the path
 * under a lock, so changes to the shared user, transaction and bill state never interleave. An
 * unknown path gets 404 and a body that is not JSON or lacks a required key gets 400, both with
 * "{}". Replies wrap their payload under "response", "error" or a result key such as
 * "transaction". Bills from the data file are marked "paid" at once by a card payment (method 1),
 * or "pending" by a mobile money one until its confirmation is asked, and these marks last as long
 * as the server runs. Numbers come from list sizes: the third user registered gets RP000003.
 * Lookups in the data file ignore case.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers: its API, its payment-link web host and the Konnect partner's
 * host, all on one loopback port, with the paths of ServerApis. Users, cards, mobile money links
 * and transactions are kept in memory; merchants, bills, coupons, payment links and Konnect modems
 * are read from a JSON data file (stubs/data.json is a sample). The operator's approval of a
 * mobile money payment is stood in for: the payment is approved when its confirmation is asked.
 *
 * Start: java ... stubserver.StubServer PORT DATA_FILE
 */
public class StubServer {
    private final HttpServer http;
    private final JSONObject data;
    /** Users by reference number, each with its card and mobile money link once linked. */
    final Map<String, JSONObject> users = new HashMap<>();
    /** Every transaction and Konnect payment, in the order they were made. */
    public final List<JSONObject> transactions = new ArrayList<>();
    /** One entry for each app version logged. */
    public final List<JSONObject> versionLogs = new ArrayList<>();

    public static void main(String[] args) throws IOException, JSONException {
        StubServer server = start(Integer.parseInt(args[0]), new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        System.out.println("Stub server on http://127.0.0.1:" + server.port());
    }

    public static StubServer start(int port, JSONObject data) throws IOException {
        StubServer server = new StubServer(port, data);
        server.http.start();
        return server;
    }

    private StubServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            JSONObject answer = answer(exchange.getRequestURI().getPath(), body);
            if (answer == null) {
                status = 404;
                reply = "{}";
            } else {
                reply = answer.toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/registers/users": return register(body);
            case "/verify/user": return login(body);
            case "/transactions/prepare": return prepare(body);
            case "/bills/usecoupon": return useCoupon(body);
            case "/transactions/bill": return payBill(body);
            case "/transactions/confirmation": return confirm(body);
            case "/transactions/direct": return direct(body);
            case "/cards/user/new": return newCard(body);
            case "/mobilemoney/user": return linkMobileMoney(body);
            case "/Pay": return billFromLink(body);
            case "/payment/update": return updateLink(body);
            case "/transactions/mobilerecharge": return mobileRecharge(body);
            case "/bills/pending": return pendingBills(body);
            case "/users/logappversion": return logAppVersion(body);
            case "/abonne/verificationrouteur": return checkModem(body);
            case "/abonne/savepayment": return konnectPayment(body);
            default: return null;
        }
    }

    private JSONObject register(JSONObject body) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("phone").equals(body.getString("phone")) || user.getString("email").equalsIgnoreCase(body.getString("email"))) {
                return error("Ce numéro de téléphone ou cet email a déjà un compte.");
            }
        }
        JSONObject user = new JSONObject()
                .put("user_account_id", String.valueOf(users.size() + 1))
                .put("user_reference_number", String.format("RP%06d", users.size() + 1))
                .put("email", body.getString("email"))
                .put("fullname", body.getString("fullname"))
                .put("phone", body.getString("phone"))
                .put("pass", body.getString("pass"));
        users.put(user.getString("user_reference_number"), user);
        return account(user);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("phone").equals(body.optString("phone")) && user.getString("pass").equals(body.optString("pass"))) {
                return account(user);
            }
        }
        return error("Numéro de téléphone ou mot de passe incorrect.");
    }

    private static JSONObject account(JSONObject user) throws JSONException {
        return response(status("success")
                .put("user_account_id", user.getString("user_account_id"))
                .put("user_reference_number", user.getString("user_reference_number")));
    }

    private JSONObject prepare(JSONObject body) throws JSONException {
        String reference = body.optString("reference");
        JSONObject bill = find("bills", "bill_reference", reference);
        if (bill != null) {
            JSONObject details = new JSONObject()
                    .put("bill_reference", reference)
                    .put("merchant_name", merchantName(bill.getString("merchant")))
                    .put("amount", bill.getString("amount"))
                    .put("currency", bill.getString("currency"))
                    .put("fee", bill.getString("fee"));
            if (bill.has("other_elements")) {
                details.put("other_elements", bill.getJSONObject("other_elements"));
            }
            return response(status("success").put("data", details));
        }
        JSONObject merchant = find("merchants", "reference_number", reference);
        if (merchant != null) {
            JSONObject details = new JSONObject().put("merchant_name", merchant.getString("name")).put("merchant_reference_number", reference);
            return response(status("success").put("data", details));
        }
        return response(status("failed").put("message", "Code inconnu."));
    }

    private JSONObject useCoupon(JSONObject body) throws JSONException {
        JSONObject coupon = find("coupons", "coupon", body.optString("coupon"));
        if (coupon == null || find("bills", "bill_reference", body.optString("bill_reference")) == null) {
            return new JSONObject();
        }
        return wrap("coupon", new JSONObject().put("coupon", coupon.getString("coupon")).put("percentage_reduction", coupon.getString("percentage_reduction")));
    }

    private JSONObject payBill(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("user_reference_number"));
        JSONObject bill = find("bills", "bill_reference", body.optString("bill_reference"));
        if (user == null || bill == null) {
            return failed("Facture inconnue.");
        }
        if (bill.optBoolean("paid") || bill.optBoolean("pending")) {
            return failed("Cette facture est déjà payée.");
        }
        String unlinked = unlinkedMethod(user, body.optInt("payment_method"));
        if (unlinked != null) {
            return failed(unlinked);
        }
        int amount = Integer.parseInt(bill.getString("amount"));
        JSONObject coupon = find("coupons", "coupon", body.optString("coupon"));
        if (coupon != null) {
            amount -= amount * Integer.parseInt(coupon.getString("percentage_reduction")) / 100;
        }
        JSONObject transaction = transaction(merchantName(bill.getString("merchant")), String.valueOf(amount), bill.getString("currency"))
                .put("bill_reference", bill.getString("bill_reference"));
        if (body.optInt("payment_method") == 1) {
            bill.put("paid", true);
        } else {
            bill.put("pending", true);
            transaction.put("status", "pending").put("message", "Validez le paiement sur votre téléphone.");
        }
        transactions.add(transaction);
        JSONObject reply = new JSONObject(transaction.toString()).put("status", "success");
        return wrap("transaction", reply);
    }

    private JSONObject confirm(JSONObject body) throws JSONException {
        for (JSONObject transaction : transactions) {
            if (transaction.getString("transaction_reference_number").equals(body.optString("transaction_reference_number"))) {
                if (transaction.getString("status").equals("pending")) {
                    // The operator's approval is stood in for: the pending payment goes through now.
                    transaction.put("status", "success").put("message", "Paiement effectué.");
                    JSONObject bill = find("bills", "bill_reference", transaction.getString("bill_reference"));
                    bill.put("paid", true).remove("pending");
                }
                return wrap("transaction", transaction);
            }
        }
        return failed("Transaction inconnue.");
    }

    private JSONObject direct(JSONObject body) throws JSONException {
        JSONObject merchant = find("merchants", "reference_number", body.optString("merchant_reference_number"));
        boolean knownUser = false;
        for (JSONObject user : users.values()) {
            knownUser |= user.getString("user_account_id").equals(body.optString("user_account_id"));
        }
        if (merchant == null || !knownUser) {
            return failed("Marchand inconnu.");
        }
        JSONObject transaction = transaction(merchant.getString("name"), String.valueOf(Integer.parseInt(body.getString("amount"))), "CDF");
        transactions.add(transaction);
        return wrap("transaction", transaction);
    }

    private JSONObject newCard(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("user_reference_number"));
        if (user == null) {
            return error("Compte inconnu.");
        }
        if (!body.optString("card_number").matches("\\d{12,19}") || !body.optString("cvv").matches("\\d{3,4}")) {
            return error("Carte invalide.");
        }
        JSONObject card = new JSONObject().put("card_number", body.getString("card_number")).put("expiry", body.optString("expiry"));
        user.put("card", card);
        return response(status("success").put("card", card));
    }

    private JSONObject linkMobileMoney(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("user_reference_number"));
        if (user == null) {
            return error("Compte inconnu.");
        }
        if (body.optString("mobile_money_type").isEmpty() || !body.optString("mobile_money_number").matches("\\d{10}")) {
            return error("Numéro mobile money invalide.");
        }
        user.put("mobile_money", new JSONObject().put("type", body.getString("mobile_money_type")).put("number", body.getString("mobile_money_number")));
        return response(status("success"));
    }

    private JSONObject billFromLink(JSONObject body) throws JSONException {
        JSONObject link = find("payment_links", "reference", body.optString("reference"));
        if (link == null) {
            return new JSONObject();
        }
        return wrap("bill", new JSONObject().put("bill_reference", link.getString("bill_reference")).put("result_url", link.getString("result_url")));
    }

    private JSONObject updateLink(JSONObject body) throws JSONException {
        JSONObject link = find("payment_links", "reference", body.optString("payment_reference"));
        if (link == null) {
            return wrap("update", status("failed").put("result_url", ""));
        }
        JSONObject bill = find("bills", "bill_reference", link.getString("bill_reference"));
        boolean paid = body.optInt("status") == 1 && bill != null && bill.optBoolean("paid");
        link.put("status", paid ? "success" : "failed");
        return wrap("update", status(link.getString("status")).put("result_url", link.getString("result_url")));
    }

    private JSONObject mobileRecharge(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("user_reference_number"));
        if (user == null) {
            return error("Compte inconnu.");
        }
        String unlinked = unlinkedMethod(user, body.optInt("payment_method"));
        if (unlinked != null) {
            return response(status("failed").put("message", unlinked));
        }
        transactions.add(transaction(body.getString("network"), body.getString("amount"), "CDF").put("phone", body.getString("phone")));
        return response(status("success"));
    }

    private JSONObject pendingBills(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("user_reference_number"));
        if (user == null) {
            return error("Compte inconnu.");
        }
        JSONArray pending = new JSONArray();
        JSONArray bills = data.getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            if (bill.getString("phone").equals(user.getString("phone")) && !bill.optBoolean("paid")) {
                pending.put(new JSONObject()
                        .put("bill_reference", bill.getString("bill_reference"))
                        .put("merchant_name", merchantName(bill.getString("merchant")))
                        .put("amount", bill.getString("amount"))
                        .put("currency", bill.getString("currency"))
                        .put("sentOn", bill.getString("sent_on")));
            }
        }
        return wrap("bills_to_pay", pending);
    }

    private JSONObject logAppVersion(JSONObject body) throws JSONException {
        if (!users.containsKey(body.optString("user_reference_number"))) {
            return error("Compte inconnu.");
        }
        versionLogs.add(body);
        return response(status("success"));
    }

    private JSONObject checkModem(JSONObject body) throws JSONException {
        JSONObject modem = find("konnect_modems", "modem_number", body.optString("modem_number"));
        if (modem == null) {
            return response(status("failed").put("message", "Modem inconnu."));
        }
        return response(status("success")
                .put("subscriber", modem.getString("subscriber"))
                .put("amount", modem.getString("amount"))
                .put("currency", modem.getString("currency")));
    }

    private JSONObject konnectPayment(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("user_reference_number"));
        JSONObject modem = find("konnect_modems", "modem_number", body.optString("modem_number"));
        if (user == null || modem == null) {
            return response(status("failed").put("message", "Modem inconnu."));
        }
        String unlinked = unlinkedMethod(user, body.optInt("payment_method"));
        if (unlinked != null) {
            return response(status("failed").put("message", unlinked));
        }
        transactions.add(transaction(modem.getString("subscriber"), body.optString("amount", modem.getString("amount")), modem.getString("currency"))
                .put("modem_number", modem.getString("modem_number")));
        return response(status("success"));
    }

    private static String unlinkedMethod(JSONObject user, int paymentMethod) {
        if (paymentMethod == 1 && !user.has("card")) {
            return "Aucune carte liée.";
        } else if (paymentMethod == 2 && !user.has("mobile_money")) {
            return "Aucun compte mobile money lié.";
        } else if (paymentMethod != 1 && paymentMethod != 2) {
            return "Moyen de paiement inconnu.";
        }
        return null;
    }

    private JSONObject transaction(String merchantName, String amount, String currency) throws JSONException {
        return new JSONObject()
                .put("status", "success")
                .put("message", "Paiement effectué.")
                .put("merchant_name", merchantName)
                .put("amount", amount)
                .put("currency", currency)
                .put("transaction_date", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()))
                .put("transaction_reference_number", String.format("TR%06d", transactions.size() + 1));
    }

    private String merchantName(String reference) throws JSONException {
        JSONObject merchant = find("merchants", "reference_number", reference);
        return merchant == null ? reference : merchant.getString("name");
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject wrap(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject response(JSONObject response) throws JSONException {
        return wrap("response", response);
    }

    private static JSONObject error(String message) throws JSONException {
        return wrap("error", message);
    }

    private static JSONObject failed(String message) throws JSONException {
        return wrap("transaction", status("failed").put("message", message));
    }
}
