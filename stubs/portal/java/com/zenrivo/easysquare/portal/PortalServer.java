/*
 * Runs a small HTTP server on the loopback address that answers the app's account and service
 * calls from data read off the classpath folder portal/. The constructor calls reset, which clears
 * all in-memory state and reloads users, resources and services, and then starts the server;
 * calling reset again later undoes any changes. handle records each call in calls after unpacking
 * its query with params, where a Base64-packed sap-ffield_b64 parameter is expanded in place, and
 * then answers it while holding the object's lock, so calls are answered one at a time. answer
 * first uses up a single failure set by failNext, then sends paths that match a service to
 * answerService and routes the rest by the name after alias and api. A login puts a random token
 * in the ESQSESSION cookie: sessions maps that token to the user, while termsPending holds tokens
 * that can only be used to accept the terms. Mails such as verify links and codes are never sent;
 * they are only added to a list that mails() returns.
 */
package com.zenrivo.easysquare.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the easysquare portal server (the maker's SAP backend, not to be had here): a small
 * HTTP server on this machine that answers every call the app makes, doing the work for real on
 * the data it starts from (classpath folder "portal/": portal.xml with users, services, boxes,
 * forms and resources; services.xml; forms/; res/).
 * <p>
 * Start alone: {@code javac -d /tmp/portal stubs/portal/java/com/zenrivo/easysquare/portal/PortalServer.java
 * && java -cp /tmp/portal:stubs/portal/data com.zenrivo.easysquare.portal.PortalServer 8191}, then
 * set the app's "userserver" setting to http://HOST:8191/immosupport/api5 .
 * <p>
 * The query of a call may come packed as sap-ffield_b64 (Base64 of the query) and any call may be
 * GET or POST. Calls of the account ({alias}/{api}/authenticate, terms, fbauth, register, verifi,
 * forgotpassword, setpassword, requestfsc, activatefsc, getprofile, editprofile, changepassword,
 * deleteaccount, services, brandparameter, deepquery, notifications, files/NAME from res/) and of each service
 * ({alias}/{APP}/{SERVICE} with command boxlist, get, action, save). Sessions are the cookie
 * ESQSESSION; a service call or profile call without one is answered 401 (getprofile: 500 with a
 * Status meta, as the portal does).
 */
public class PortalServer {
    public static final String COOKIE = "ESQSESSION";

    /** One call as it arrived (after unpacking the query). */
    public static class Call {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final String method;
        public final byte[] body;
        /** the query as sent (packed or not) */
        public String rawQuery;

        Call(String path, Map<String, String> params, Map<String, String> headers, String method, byte[] body) {
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.method = method;
            this.body = body;
        }
    }

    static class User {
        String password;
        boolean termsAccepted;
        String regId;
        String fbToken;
        String fcmToken;
        String fscCode;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, String> fscStatus = new HashMap<>();
    }

    static class Resource {
        final String type;
        final String mime;
        final byte[] bytes;

        Resource(String type, String mime, byte[] bytes) {
            this.type = type;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    static class Service {
        String id;
        String xuClass;
        String boxes;
        /** form id -> form XML, in box list order */
        final Map<String, String> forms = new LinkedHashMap<>();
        /** form id -> box id */
        final Map<String, String> boxOf = new HashMap<>();
        final Set<String> marked = new HashSet<>();
        final Set<String> read = new HashSet<>();
        final Set<String> confirmed = new HashSet<>();
    }

    private final HttpServer server;
    private String alias;
    private String api;
    private String servicesXml;
    private String brandXml;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> termsPending = new HashMap<>();
    private final Map<String, Service> servicesByPath = new LinkedHashMap<>();
    private final Map<String, Resource> resources = new HashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mails = Collections.synchronizedList(new ArrayList<>());
    private String failName;
    private int failCode;
    private String failText;

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        reset();
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8191);
        System.out.println("Portal stand-in: userserver = " + portal.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + alias + "/" + api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls received so far. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The mails the portal "sent" (verify links, codes), newest last. */
    public List<String> mails() {
        synchronized (mails) {
            return new ArrayList<>(mails);
        }
    }

    /** Ends every session, as a portal restart would. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** The current XML of a form of a service. */
    public synchronized String form(String serviceId, String formId) {
        for (Service s : servicesByPath.values()) {
            if (s.id.equals(serviceId)) {
                return s.forms.get(formId);
            }
        }
        return null;
    }

    public synchronized byte[] resource(String id) {
        Resource r = resources.get(id);
        return r != null ? r.bytes : null;
    }

    public synchronized void setPassword(String user, String password) {
        users.get(user).password = password;
    }

    /** The next call of the given name (getprofile, say) is answered with this code and plain text, as a failing portal answers. */
    public synchronized void failNext(String name, int code, String text) {
        failName = name;
        failCode = code;
        failText = text;
    }

    /** Forgets all changes: users, sessions, forms and resources are read again from the data. */
    public synchronized void reset() throws IOException {
        users.clear();
        sessions.clear();
        termsPending.clear();
        servicesByPath.clear();
        resources.clear();
        calls.clear();
        mails.clear();
        failName = null;
        Element root = parse(read("portal.xml")).getDocumentElement();
        alias = root.getAttribute("alias");
        api = root.getAttribute("api");
        servicesXml = read("services.xml");
        brandXml = read("brandparameter.xml");
        for (Element u : children(root, "user")) {
            User user = new User();
            user.password = u.getAttribute("password");
            user.termsAccepted = !"false".equals(u.getAttribute("terms"));
            user.fbToken = u.getAttribute("fbtoken");
            for (Element p : children(children(u, "profile").get(0), null)) {
                user.profile.put(p.getTagName(), p.getTextContent());
            }
            users.put(u.getAttribute("name").toLowerCase(), user);
        }
        for (Element r : children(root, "resource")) {
            resources.put(r.getAttribute("id"), new Resource(r.getAttribute("type"), r.getAttribute("mime"),
                    readBytes("res/" + r.getAttribute("file"))));
        }
        Map<String, String> paths = new HashMap<>();
        Map<String, String> xuClasses = new HashMap<>();
        for (Element i : asList(parse(servicesXml).getElementsByTagName("ITEM"))) {
            paths.put(text(i, "SERVICEID"), "/" + alias + "/" + text(i, "APP") + "/" + text(i, "SERVICE"));
            xuClasses.put(text(i, "SERVICEID"), text(i, "XUCLASS"));
        }
        for (Element s : children(root, "service")) {
            Service service = new Service();
            service.id = s.getAttribute("id");
            service.xuClass = xuClasses.get(service.id);
            service.boxes = read(s.getAttribute("boxes"));
            for (Element f : children(s, "form")) {
                service.forms.put(f.getAttribute("id"), read("forms/" + f.getAttribute("file")));
                service.boxOf.put(f.getAttribute("id"), f.getAttribute("box"));
            }
            servicesByPath.put(paths.get(service.id), service);
        }
    }

    //region HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            Map<String, String> headers = new HashMap<>();
            for (String name : ex.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
            }
            String path = ex.getRequestURI().getPath();
            Call call = new Call(path, params, headers, ex.getRequestMethod(), body);
            call.rawQuery = ex.getRequestURI().getRawQuery();
            calls.add(call);
            synchronized (this) {
                answer(ex, call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Plain query parameters; a sap-ffield_b64 parameter is unpacked into the parameters it holds. */
    static Map<String, String> params(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String raw = eq < 0 ? "" : pair.substring(eq + 1);
            if ("sap-ffield_b64".equals(name)) {
                // '+' belongs to the Base64 alphabet here; only %XX escapes are undone.
                String b64 = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
                String packed = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.ISO_8859_1);
                params.putAll(params(packed));
            } else {
                params.put(name, URLDecoder.decode(raw, "UTF-8"));
            }
        }
        return params;
    }

    private void answer(HttpExchange ex, Call call) throws Exception {
        if (failName != null && call.path.endsWith("/" + failName)) {
            failName = null;
            send(ex, failCode, "text/plain", bytes(failText));
            return;
        }
        Service service = servicesByPath.get(stripSlash(call.path));
        if (service != null) {
            answerService(ex, call, service);
            return;
        }
        String prefix = "/" + alias + "/" + api + "/";
        if (!call.path.startsWith(prefix)) {
            send(ex, 404, "text/plain", bytes("No such path"));
            return;
        }
        String name = call.path.substring(prefix.length());
        Map<String, String> p = call.params;
        String sessionUser = sessionUser(ex);
        String userName = p.containsKey("user") ? p.get("user").toLowerCase() : sessionUser;
        User user = userName != null ? users.get(userName) : null;
        switch (name) {
            case "authenticate":
                authenticate(ex, p, userName, user);
                return;
            case "terms": {
                String pending = sessionUser != null ? sessionUser : sessionUser(ex, termsPending);
                pending = pending != null ? pending : userName;
                if (pending == null || users.get(pending) == null) {
                    sendResponse(ex, 401, "message", "Unknown user");
                    return;
                }
                users.get(pending).termsAccepted = true;
                sendResponse(ex, 200, null, null);
                return;
            }
            case "fbauth":
                for (Map.Entry<String, User> e : users.entrySet()) {
                    if (!e.getValue().fbToken.isEmpty() && e.getValue().fbToken.equals(p.get("fbtoken"))) {
                        sendXml(ex, 200, "<response><fbuser>" + esc(e.getKey()) + "</fbuser><fbpassword>"
                                + esc(e.getValue().password) + "</fbpassword></response>");
                        return;
                    }
                }
                sendResponse(ex, 401, "message", "No account is linked with this Facebook user.");
                return;
            case "register":
                register(ex, p, userName);
                return;
            case "verifi":
                verify(ex, p);
                return;
            case "forgotpassword":
            case "setpassword":
                passwordPage(ex, name, call);
                return;
            case "brandparameter":
                sendXml(ex, 200, brandXml);
                return;
            case "deepquery":
                deepQuery(ex, p);
                return;
            case "services":
                // without a login (landing page) the list comes without FSC states, for its head
                if (user == null) {
                    sendXml(ex, 200, servicesXml);
                    return;
                }
                break;
            default:
                break;
        }
        if (user == null || sessionUser == null || !sessionUser.equals(userName)) {
            if ("getprofile".equals(name)) {
                send(ex, 500, "text/html", bytes("<html><head><meta http-equiv=\"Status\" content=\"401\"></head><body>Not logged in</body></html>"));
            } else {
                sendResponse(ex, 401, "message", "Not logged in");
            }
            return;
        }
        switch (name) {
            case "getprofile": {
                StringBuilder xml = new StringBuilder("<profile>");
                for (Map.Entry<String, String> e : user.profile.entrySet()) {
                    xml.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
                }
                sendXml(ex, 200, xml.append("</profile>").toString());
                return;
            }
            case "editprofile":
                for (String key : user.profile.keySet()) {
                    if (p.containsKey(key) && !"username".equals(key)) {
                        user.profile.put(key, p.get(key));
                    }
                }
                sendResponse(ex, 200, null, null);
                return;
            case "changepassword":
                if (!user.password.equals(p.get("oldpassword"))) {
                    sendResponse(ex, 401, "message", "The old password is wrong.");
                } else {
                    user.password = p.get("newpassword");
                    sendResponse(ex, 200, null, null);
                }
                return;
            case "deleteaccount":
                users.remove(userName);
                sessions.values().removeIf(userName::equals);
                sendResponse(ex, 200, null, null);
                return;
            case "requestfsc":
                user.fscCode = String.valueOf(1000000000L + Math.abs(UUID.randomUUID().getMostSignificantBits() % 9000000000L));
                user.fscStatus.put(p.get("xfservice"), "requested");
                mails.add("fscode=" + user.fscCode);
                sendResponse(ex, 200, null, null);
                return;
            case "activatefsc":
                if (user.fscCode != null && user.fscCode.equals(p.get("fscode"))) {
                    user.fscStatus.replaceAll((k, v) -> "activated");
                    user.fscCode = null;
                    sendResponse(ex, 200, null, null);
                } else {
                    sendResponse(ex, 401, "message", "The code is wrong.");
                }
                return;
            case "services":
                sendXml(ex, 200, servicesFor(user));
                return;
            case "notifications":
                sendXml(ex, 200, "<notifications/>");
                return;
            default:
                // documents that links point at (<server>/files/page.pdf), from res/
                if (name.startsWith("files/") && PortalServer.class.getClassLoader().getResource("portal/res/" + name.substring(6)) != null) {
                    send(ex, 200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", readBytes("res/" + name.substring(6)));
                    return;
                }
                sendResponse(ex, 404, "message", "Unknown call " + name);
        }
    }

    private void authenticate(HttpExchange ex, Map<String, String> p, String userName, User user) throws IOException {
        boolean ok = user != null && (p.containsKey("regid") ? user.regId != null && user.regId.equals(p.get("regid"))
                : user.password != null && user.password.equals(p.get("password")));
        if (!ok) {
            sendResponse(ex, 401, "message", "User name or password is wrong.");
            return;
        }
        if (p.containsKey("fcmToken")) {
            user.fcmToken = p.get("fcmToken");
        }
        String token = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Max-Age=86400; HttpOnly");
        if (!user.termsAccepted) {
            // This session only serves to accept the terms.
            termsPending.put(token, userName);
            // the app sends the registration id back with the acceptance
            user.regId = user.regId != null ? user.regId : UUID.randomUUID().toString();
            sendXml(ex, 401, "<response><message>Please accept the terms.</message><acceptterms>true</acceptterms><regid>"
                    + esc(user.regId) + "</regid></response>");
            return;
        }
        sessions.put(token, userName);
        // A login with the registration id keeps it: setpassword takes it to set the first password.
        boolean change = p.containsKey("regid");
        sendXml(ex, 200, "<response><changepassword>" + (change || user.password == null) + "</changepassword></response>");
    }

    private void register(HttpExchange ex, Map<String, String> p, String userName) throws IOException {
        if (userName == null || users.containsKey(userName) && users.get(userName).password != null) {
            sendResponse(ex, 409, "message", "This user already exists.");
            return;
        }
        User user = new User();
        user.regId = UUID.randomUUID().toString();
        user.fbToken = "";
        user.termsAccepted = true;
        user.profile.put("username", userName);
        user.profile.put("email", userName);
        users.put(userName, user);
        mails.add(verifyLink(userName, user.regId, "verifi"));
        sendResponse(ex, 200, null, null);
    }

    private String verifyLink(String user, String regId, String type) throws UnsupportedEncodingException {
        return url() + "/verifi?user=" + URLEncoder.encode(user, "UTF-8") + "&regid=" + regId + "&type=" + type;
    }

    private void verify(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = p.get("user") != null ? users.get(p.get("user").toLowerCase()) : null;
        if (user == null || user.regId == null || !user.regId.equals(p.get("regid"))) {
            sendResponse(ex, 401, "message", "This link is not valid (any more).");
            return;
        }
        String until = java.time.LocalDate.now().plusDays(7).toString();
        sendXml(ex, 200, "<response><user>" + esc(p.get("user")) + "</user><validuntil>" + until + "</validuntil><type>"
                + esc(p.containsKey("type") ? p.get("type") : "verifi") + "</type><regid>" + esc(user.regId)
                + "</regid><serverurl>" + esc(url()) + "</serverurl><email>" + esc(p.get("user"))
                + "</email><message>Your account is verified.</message></response>");
    }

    /** The pages opened in a browser: ask for a reset link, set a new password with it. */
    private void passwordPage(HttpExchange ex, String name, Call call) throws IOException {
        Map<String, String> form = new HashMap<>(call.params);
        form.putAll(params(new String(call.body, StandardCharsets.UTF_8)));
        User user = form.get("user") != null ? users.get(form.get("user").toLowerCase()) : null;
        String message;
        if ("forgotpassword".equals(name) && user != null) {
            user.regId = UUID.randomUUID().toString();
            mails.add(url() + "/setpassword?user=" + URLEncoder.encode(form.get("user"), "UTF-8") + "&regid=" + user.regId);
            message = "A link to set a new password was sent.";
        } else if ("setpassword".equals(name) && user != null && user.regId != null && user.regId.equals(form.get("regid"))
                && form.get("password") != null) {
            user.password = form.get("password");
            user.regId = null;
            message = "The password was set.";
        } else {
            message = "";
        }
        String html = "<html><body><p>" + esc(message) + "</p><form method=\"post\"><input name=\"user\" value=\""
                + esc(form.getOrDefault("user", "")) + "\"/>" + ("setpassword".equals(name)
                ? "<input type=\"hidden\" name=\"regid\" value=\"" + esc(form.getOrDefault("regid", ""))
                + "\"/><input type=\"password\" name=\"password\"/>" : "") + "<input type=\"submit\"/></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", bytes(html));
    }

    private void deepQuery(HttpExchange ex, Map<String, String> p) throws IOException {
        String q = p.getOrDefault("q", "").toLowerCase();
        for (Service s : servicesByPath.values()) {
            // the app asks with the service's xuClass ("application") and follows a deeplink to the form
            if (p.get("application") == null || p.get("application").equals(s.xuClass)) {
                for (Map.Entry<String, String> f : s.forms.entrySet()) {
                    if (!q.isEmpty() && f.getValue().toLowerCase().contains(q)) {
                        send(ex, 200, "text/plain", bytes("deeplink?serviceid=" + s.id + "&boxid=" + s.boxOf.get(f.getKey())
                                + "&formid=" + f.getKey()));
                        return;
                    }
                }
            }
        }
        send(ex, 204, "text/plain", new byte[0]);
    }

    /** The service list with the user's FSC status of each service. */
    private String servicesFor(User user) {
        String xml = servicesXml;
        for (Map.Entry<String, String> e : user.fscStatus.entrySet()) {
            xml = xml.replace("<SERVICEID>" + e.getKey() + "</SERVICEID>",
                    "<SERVICEID>" + e.getKey() + "</SERVICEID><FSCSTATUS>" + e.getValue() + "</FSCSTATUS>");
        }
        return xml;
    }

    //endregion

    //region service endpoint

    private void answerService(HttpExchange ex, Call call, Service s) throws Exception {
        if (sessionUser(ex) == null) {
            sendResponse(ex, 401, "message", "Not logged in");
            return;
        }
        Map<String, String> p = call.params;
        String command = p.getOrDefault("command", "");
        String id = p.get("id");
        String type = p.getOrDefault("resourceType", "");
        if ("boxlist".equals(command)) {
            sendXml(ex, 200, boxlist(s));
        } else if ("get".equals(command) && "Form".equals(type)) {
            String form = id != null ? s.forms.get(id) : null;
            if (form == null) {
                sendResponse(ex, 404, "message", "No form " + id);
                return;
            }
            s.read.add(id);
            if (form.contains("nocache=\"true\"")) {
                ex.getResponseHeaders().add("Cache-Control", "no-cache, max-age=0");
            }
            sendXml(ex, 200, form);
        } else if ("get".equals(command)) {
            Resource r = id != null ? resources.get(id) : null;
            if (r == null || !r.type.equals(type)) {
                sendResponse(ex, 404, "message", "No " + type + " " + id);
                return;
            }
            send(ex, 200, r.mime, r.bytes);
        } else if ("save".equals(command) || "action".equals(command) && "save".equals(p.get("name")) && !type.isEmpty()) {
            save(ex, s, call, id, type, p);
        } else if ("action".equals(command)) {
            action(ex, s, id, p);
        } else {
            sendResponse(ex, 400, "message", "Unknown command " + command);
        }
    }

    private void save(HttpExchange ex, Service s, Call call, String id, String type, Map<String, String> p) throws Exception {
        if (id == null || call.body.length == 0) {
            sendResponse(ex, 400, "message", "Nothing to save");
            return;
        }
        if (!"Form".equals(type)) {
            resources.put(id, new Resource(type, call.headers.getOrDefault("content-type", "application/octet-stream"), call.body));
            sendXml(ex, 200, "<ResourceResult>" + esc(id) + "</ResourceResult>");
            return;
        }
        String xml = new String(call.body, StandardCharsets.UTF_8);
        parse(xml);
        // the app sends the head empty (it does not use it): the portal keeps the form's own head
        java.util.regex.Pattern head = java.util.regex.Pattern.compile("<head\\b[^>]*?(/>|>.*?</head>)", java.util.regex.Pattern.DOTALL);
        java.util.regex.Matcher kept = head.matcher(s.forms.getOrDefault(id, ""));
        if (kept.find()) xml = head.matcher(xml).replaceFirst(java.util.regex.Matcher.quoteReplacement(kept.group()));
        if (!s.boxOf.containsKey(id) && "true".equals(p.get("fromTemplate"))) {
            // a new form saved from a template is filed in the service's first box
            s.boxOf.put(id, s.boxes.replaceFirst("(?s).*?<box [^>]*\\bid=\"([^\"]*)\".*", "$1"));
        }
        s.forms.put(id, xml);
        sendXml(ex, 200, "<saveresult id=\"" + esc(id) + "\"/>");
    }

    /** Server actions: mark/unmark quick, read confirmation, or the form's own action (link answered). */
    private void action(HttpExchange ex, Service s, String id, Map<String, String> p) throws Exception {
        String name = p.getOrDefault("name", "");
        String form = id != null ? s.forms.get(id) : null;
        if (form == null && p.get("originalId") != null) {
            form = s.forms.get(p.get("originalId"));
        }
        if (form == null) {
            sendResponse(ex, 404, "message", "No form " + id);
            return;
        }
        String link = "";
        if ("$BS_MARKQUICK".equals(name)) {
            s.marked.add(id);
        } else if ("$BS_UNMARKQUICK".equals(name)) {
            s.marked.remove(id);
        } else if ("$BS_READCONFIRMED".equals(name)) {
            s.confirmed.add(id);
        } else {
            link = null;
            for (Element a : children(firstByTag(parse(form), "actions"), "action")) {
                if (a.getAttribute("id").equals(name)) {
                    link = "openform?id=" + id;
                }
            }
            if (link == null) {
                sendResponse(ex, 400, "message", "The form has no action " + name);
                return;
            }
        }
        sendXml(ex, 200, "<formUrl oppcUrl=\"" + esc(link) + "\"/>");
    }

    /** The service's boxes, each with a formhead for every form the portal keeps in it. */
    private String boxlist(Service s) throws Exception {
        StringBuilder out = new StringBuilder();
        String boxes = s.boxes;
        int from = 0;
        int close;
        while ((close = boxes.indexOf("</box>", from)) >= 0) {
            int open = boxes.lastIndexOf("<box ", close);
            String tag = boxes.substring(open, boxes.indexOf('>', open));
            String boxId = tag.replaceAll(".*\\bid=\"([^\"]*)\".*", "$1");
            out.append(boxes, from, close);
            for (Map.Entry<String, String> f : s.forms.entrySet()) {
                if (boxId.equals(s.boxOf.get(f.getKey()))) {
                    out.append(formHead(s, f.getKey(), parse(f.getValue())));
                }
            }
            out.append("</box>");
            from = close + "</box>".length();
        }
        return out.append(boxes.substring(from)).toString();
    }

    private String formHead(Service s, String id, Document form) {
        Element sheet = firstByTag(form, "sheet");
        Element head = firstByTag(form, "head");
        String title = head != null && !head.getAttribute("title").isEmpty() ? head.getAttribute("title")
                : sheet != null ? sheet.getAttribute("title") : id;
        String subtitle = head != null ? head.getAttribute("subtitle") : "";
        String date = head != null ? head.getAttribute("date") : "";
        // The address, detail rows and sort criteria written inside the form's head go into its formhead as they are.
        String raw = s.forms.get(id);
        java.util.regex.Matcher parts = java.util.regex.Pattern.compile("<(address|details|sortCriteria)>.*?</\\1>", java.util.regex.Pattern.DOTALL)
                .matcher(raw.indexOf("</head>") > raw.indexOf("<head") ? raw.substring(raw.indexOf("<head"), raw.indexOf("</head>")) : "");
        StringBuilder extra = new StringBuilder();
        while (parts.find()) extra.append(parts.group());
        return "<formhead type=\"" + (head != null ? esc(head.getAttribute("type")) : "") + "\" readconfirm=\""
                + (head != null && "true".equals(head.getAttribute("readconfirm")) && !s.confirmed.contains(id))
                + "\" unread=\"" + !s.read.contains(id) + "\" quickmarked=\"" + s.marked.contains(id) + "\"><id>"
                + esc(id) + "</id><title>" + esc(title) + "</title><subtitle>" + esc(subtitle) + "</subtitle><date>"
                + esc(date) + "</date>" + extra + "</formhead>";
    }

    //endregion

    //region helpers

    private String sessionUser(HttpExchange ex) {
        return sessionUser(ex, sessions);
    }

    private static String sessionUser(HttpExchange ex, Map<String, String> sessions) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && COOKIE.equals(kv[0]) && sessions.containsKey(kv[1])) {
                        return sessions.get(kv[1]);
                    }
                }
            }
        }
        return null;
    }

    private static String stripSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void sendResponse(HttpExchange ex, int code, String element, String text) throws IOException {
        sendXml(ex, code, element == null ? "<response/>" : "<response><" + element + ">" + esc(text) + "</" + element + "></response>");
    }

    private void sendXml(HttpExchange ex, int code, String xml) throws IOException {
        send(ex, code, "text/xml", bytes(xml));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Document parse(String xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IOException("Not XML: " + e.getMessage(), e);
        }
    }

    private static List<Element> asList(NodeList list) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    private static Element firstByTag(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** Child elements with the tag (all with null); none for a null parent. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
                if (parent.getChildNodes().item(i) instanceof Element) {
                    Element e = (Element) parent.getChildNodes().item(i);
                    if (tag == null || tag.equals(e.getTagName())) {
                        result.add(e);
                    }
                }
            }
        }
        return result;
    }

    private static String read(String name) throws IOException {
        return new String(readBytes(name), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(String name) throws IOException {
        InputStream in = PortalServer.class.getClassLoader().getResourceAsStream("portal/" + name);
        if (in == null) {
            throw new IOException("Missing portal data file " + name);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    //endregion
}
