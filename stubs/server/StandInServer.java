/*
 * Stand-in for the app's server: a small working replacement of the HTTP API that lorroro.yemoney
 * calls, for local runs and Robolectric tests; not the real server. Replies are computed from
 * stubs/server/data.txt (read relative to the working dir, the project root) and in-memory state.
 * Run: java stubs/server/StandInServer.java 8080 (on 127.0.0.1). Tests: StandInServer.start(0).
 */
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class StandInServer {
    static final Path DIR = Path.of("stubs", "server");
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    static final String E_AMOUNT = "المبلغ غير صحيح";
    static final Set<String> INTERNAL = Set.of("settings", "accounts", "ops");
    static final List<String> FILTERS = List.of("wifinetwork", "service_id");
    static final SecureRandom RND = new SecureRandom();

    final Map<String, List<Map<String, String>>> sections = new LinkedHashMap<>();
    final Map<String, String> settings = new HashMap<>(), tokens = new HashMap<>();
    final Map<String, Map<String, String>> accounts = new HashMap<>();
    final Map<String, BigDecimal> balances = new HashMap<>();
    final Map<String, Long> chatTimes = new HashMap<>();
    final List<Op> ops = new ArrayList<>();
    int nextId = 1001;

    /** A recorded operation; f: its request params (receiver, tel, currency, ...) and transno. */
    record Op(int id, String cid, String kind, BigDecimal amount, BigDecimal fee, long time, Map<String, String> f) {
        String get(String k) {
            return f.getOrDefault(k, "");
        }
    }

    public static HttpServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server (not the real server): http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    StandInServer() throws IOException {
        String[] header = null;
        List<Map<String, String>> cur = new ArrayList<>();
        for (String raw : Files.readAllLines(DIR.resolve("data.txt"), UTF_8)) {
            String line = raw.trim();
            String[] v = line.split("\\s*\\|\\s*", -1);
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                sections.put(line.substring(1, line.length() - 1).trim(), cur = new ArrayList<>());
                header = null;
            } else if (header == null) {
                header = v;
            } else {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < v.length ? v[i] : "");
                cur.add(row);
            }
        }
        rows("settings").forEach(r -> settings.put(r.get("key"), r.get("value")));
        for (Map<String, String> a : rows("accounts")) {
            accounts.put(a.get("client_id"), a);
            balances.put(a.get("client_id"), num(a.get("balance")));
        }
        for (Map<String, String> r : rows("ops")) {
            long ago = Long.parseLong(r.getOrDefault("days_ago", "0")) * 86_400_000L;
            ops.add(new Op(nextId++, r.get("client_id"), r.get("kind"), num(r.get("amount")), num(r.get("fee")),
                    System.currentTimeMillis() - ago, Map.of()));
        }
    }

    List<Map<String, String>> rows(String section) {
        return sections.getOrDefault(section, List.of());
    }

    Map<String, String> find(String section, String id) {
        return rows(section).stream().filter(r -> Objects.equals(r.get("id"), id)).findFirst().orElse(null);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            if (path.startsWith("images/")) {
                image(ex, path.substring(7));
            } else if (path.equals("App/printsends")) {
                print(ex, p);
            } else {
                Map<String, Object> r = path.startsWith("android/") ? api(path.substring(8), p) : null;
                send(ex, r == null ? 404 : 200, JSON, json(r == null ? fail("المسار غير موجود") : r));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON, json(fail("خطأ في الخادم")));
        } finally {
            ex.close();
        }
    }

    /** Form/query text to a map; values trimmed. */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8).trim());
        }
        return m;
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] bytes ? bytes : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    static String json(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(json(k) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(x -> j.add(json(x)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return b.append('"').toString();
    }

    /** A reply: success, error "", then the given key/value pairs. */
    static Map<String, Object> ok(String success, Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("error", "");
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> fail(String error) {
        return ok("", "error", error);
    }

    /** A plain non-negative decimal ("12", "3.5"), else null. */
    static BigDecimal num(String s) {
        return s != null && s.matches("\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    static String money(BigDecimal b) {
        return b.stripTrailingZeros().toPlainString();
    }

    BigDecimal fee(BigDecimal amount) {
        return amount.multiply(new BigDecimal(settings.getOrDefault("send_rate", "0"))).movePointLeft(2)
                .setScale(2, RoundingMode.HALF_UP);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /** As the app: lowercase hex SHA-256 of the UTF-8 bytes. */
    public static String hash(String s) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
    }

    /** As the app's Crypter: Base64(random 16-byte IV + AES/CBC/PKCS5 ciphertext). */
    public static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = random(16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec("lorroro.yemoney!".getBytes(UTF_8), "AES");
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain.getBytes(UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + ct.length).put(iv).put(ct).array());
    }

    Map<String, Object> api(String name, Map<String, String> p) throws GeneralSecurityException {
        if (name.equals("login")) return login(p);
        String cid = p.getOrDefault("client_id", ""), tok = p.getOrDefault("token", "");
        String action = p.getOrDefault("action", "");
        if (tok.isEmpty() || !tok.equals(tokens.get(cid))) return fail("يجب تسجيل الدخول");
        Map<String, String> acc = accounts.get(cid);
        switch (name) {
            case "getBalance":
                return ok(money(balances.get(cid)));
            case "getPercentSendMoney":
                BigDecimal a = num(p.get("amount"));
                return a == null || a.signum() <= 0 ? fail(E_AMOUNT) : ok("العمولة: " + money(fee(a)) + " ريال");
            case "addEditOp":
                return addOp(cid, p);
            case "getreportcuts":
                return report(cid, acc);
            case "getRad":
                return ok("1", "data", acc.getOrDefault("notice", ""));
            case "chatx":
                if (!action.equals("updatecidstatus")) return fail("الإجراء غير معروف");
                chatTimes.put(cid, System.currentTimeMillis());
                return ok("1");
            default:
                break;
        }
        // Generic list: section "<path>" or "<path>.<action>", filtered by the FILTERS params.
        String sec = sections.containsKey(name + "." + action) ? name + "." + action : name;
        if (!sections.containsKey(sec) || INTERNAL.contains(sec)) return null;
        List<Map<String, String>> out = rows(sec).stream().filter(row -> FILTERS.stream().allMatch(f ->
                p.getOrDefault(f, "").isEmpty() || !row.containsKey(f) || p.get(f).equals(row.get(f)))).toList();
        Map<String, Object> r = ok("1", "data", out);
        if (name.equals("getAds")) {
            for (String k : List.of("sms_rcvr", "op_send_money")) r.put(k, settings.getOrDefault(k, ""));
        }
        return r;
    }

    Map<String, Object> login(Map<String, String> p) {
        for (Map<String, String> a : accounts.values()) {
            if (a.get("username").equals(p.get("username")) && a.get("password").equals(p.get("password"))) {
                String cid = a.get("client_id");
                tokens.put(cid, HexFormat.of().formatHex(random(16)));
                return ok("1", "client_id", cid, "client_name", a.get("client_name"), "token", tokens.get(cid),
                        "path_img", a.get("path_img"), "balance", money(balances.get(cid)));
            }
        }
        return fail("اسم المستخدم او كلمة المرور غير صحيحة");
    }

    Map<String, Object> addOp(String cid, Map<String, String> p) {
        BigDecimal amount = num(p.get("anothersum"));
        Map<String, String> company = find("getTransfers", p.get("transfercms"));
        if (p.getOrDefault("tel", "").isEmpty()) return fail("رقم جوال المستلم مطلوب");
        if (p.getOrDefault("sender", "").isEmpty()) return fail("اسم المرسل مطلوب");
        if (p.getOrDefault("receiver", "").isEmpty()) return fail("اسم المستلم مطلوب");
        if (amount == null || amount.signum() <= 0) return fail(E_AMOUNT);
        if (find("getCurrency", p.get("currency")) == null) return fail("العملة غير موجودة");
        if (company == null) return fail("شركة التحويل غير موجودة");
        BigDecimal fee = fee(amount), total = amount.add(fee), bal = balances.get(cid);
        if (bal.compareTo(total) < 0) return fail("الرصيد غير كاف");
        long now = System.currentTimeMillis();
        for (Op o : ops) {
            if (o.cid.equals(cid) && o.kind.equals("transfer") && o.get("receiver").equals(p.get("receiver"))
                    && o.get("currency").equals(p.get("currency")) && o.amount.compareTo(amount) == 0
                    && now - o.time < 600_000L) {
                return fail("لديك نفس الحوالة مسجلة مسبقاً");
            }
        }
        Op o = new Op(nextId++, cid, "transfer", amount, fee, now, new HashMap<>(p));
        if ("1".equals(company.get("instant"))) o.f.put("transno", "TR" + o.id + (1000 + RND.nextInt(9000)));
        ops.add(o);
        balances.put(cid, bal.subtract(total));
        Map<String, Object> r = ok("تم ارسال الحوالة بنجاح", "inserted_id", "" + o.id,
                "userbalance", money(bal.subtract(total)));
        if (o.f.containsKey("transno")) r.put("transno", o.get("transno"));
        return r;
    }

    Map<String, Object> report(String cid, Map<String, String> acc) throws GeneralSecurityException {
        BigDecimal all = BigDecimal.ZERO, sim = BigDecimal.ZERO, daily = BigDecimal.ZERO, sum = BigDecimal.ZERO;
        for (Op o : ops) {
            if (!o.cid.equals(cid)) continue;
            all = all.add(o.amount);
            sum = sum.add(o.amount).add(o.fee);
            if (o.kind.equals("sim")) sim = sim.add(o.amount);
            LocalDate day = LocalDate.ofInstant(Instant.ofEpochMilli(o.time), ZoneId.systemDefault());
            if (o.kind.equals("transfer") && day.equals(LocalDate.now())) daily = daily.add(o.amount);
        }
        return ok("1", "balance", money(balances.get(cid)), "priceallops", money(all), "pricesim", money(sim),
                "dailymustyou", money(daily), "summust", money(sum), "sumtoyou", money(num(acc.get("deposit"))),
                "uploaded_key", encrypt(acc.getOrDefault("uploaded_key", "")));
    }

    /** Receipt page; the link's token must be hash(key + the client's current token + id). */
    void print(HttpExchange ex, Map<String, String> p) throws Exception {
        String cid = p.getOrDefault("cid", ""), id = p.getOrDefault("id", ""), current = tokens.get(cid);
        Op op = ops.stream().filter(o -> o.cid.equals(cid) && id.equals("" + o.id)).findFirst().orElse(null);
        if (current == null || op == null || !hash(p.getOrDefault("key", "") + current + id).equals(p.get("token"))) {
            send(ex, 403, HTML, page("مرفوض", "<p>رابط الطباعة غير صالح</p>"));
            return;
        }
        Map<String, String> c = find("getCurrency", op.get("currency"));
        Map<String, String> t = find("getTransfers", op.get("transfercms"));
        String[] f = {"رقم العملية", "" + op.id, "المستلم", op.get("receiver"), "جوال المستلم", op.get("tel"),
            "المرسل", op.get("sender"), "المبلغ", money(op.amount), "العمولة", money(op.fee),
            "العملة", c == null ? "" : c.get("curr_name"), "شركة التحويل", t == null ? "" : t.get("transf_name"),
            "رقم الحوالة", op.get("transno")};
        StringBuilder b = new StringBuilder("<table border=\"1\">");
        for (int i = 0; i < f.length; i += 2) {
            b.append("<tr><th>").append(esc(f[i])).append("</th><td>").append(esc(f[i + 1])).append("</td></tr>");
        }
        send(ex, 200, HTML, page("إيصال حوالة", b + "</table>"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"ar\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void image(HttpExchange ex, String name) throws IOException {
        Path f = DIR.resolve("images").resolve(name);
        if (!name.matches("[\\w.-]+") || name.contains("..") || !Files.isRegularFile(f)) {
            send(ex, 404, JSON, json(fail("الصورة غير موجودة")));
        } else {
            send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f));
        }
    }
}
