// Stand-in (stubs/) for a remote REST service that can't be had here: OAuth2 token and records in memory.
package com.melretor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the remote REST service that doc.IOTConnector talks to as a SERTYPE_SALESFORCE
 * connector (its OAuth addresses are the settings
 * com.melretor.doc.IOTConnector.SalesforceAuthorizationEndpoint and ...SalesforceTokenEndpoint).
 * It keeps its records in memory, per object type, and serves on 127.0.0.1:
 * <ul>
 * <li>GET /services/oauth2/authorize?response_type=code&amp;client_id&amp;redirect_uri&amp;state:
 * redirects (302) to redirect_uri with code and state added;</li>
 * <li>POST /services/oauth2/token (form: grant_type authorization_code with code, or
 * refresh_token with refresh_token; client_id, client_secret): JSON access_token,
 * refresh_token, or 400 with error and error_description;</li>
 * <li>under /services/data/v52.0, with "Authorization: Bearer &lt;access token&gt;" (else 401):
 * GET /query?q=SELECT f,... FROM Type [WHERE (f op value) and ...] [LIMIT n] (op =, !=, &lt;, &gt;,
 * &lt;=, &gt;=, LIKE with %) gives {totalSize, done, records}; GET /sobjects/Type/Id gives the record;
 * POST /sobjects/Type with a flat JSON object creates a record (201 {id, success, errors});
 * PATCH, or POST with ?_HttpMethod=PATCH, on /sobjects/Type/Id updates it (204); DELETE removes
 * it (204). Unknown records give 404; errors are JSON objects with message and errorCode.</li>
 * </ul>
 * Start it with start(port) (0 picks a free port) and stop it with stop().
 */
public class RestServiceStub
{
  public static final String DATA_PATH = "/services/data/v52.0";

  final String clientId;
  final String clientSecret;
  final Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
  final Map<String, String> codes = new HashMap<>();
  final List<String> accessTokens = new ArrayList<>();
  final List<String> refreshTokens = new ArrayList<>();
  private HttpServer server;

  public RestServiceStub(String clientId, String clientSecret)
  {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  public int start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/services/oauth2/authorize", this::authorize);
    server.createContext("/services/oauth2/token", this::token);
    server.createContext(DATA_PATH, this::data);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    if (server != null)
      server.stop(0);
    server = null;
  }

  /** The records of a type, by id (created on first use). */
  public synchronized Map<String, Map<String, Object>> records(String type)
  {
    return data.computeIfAbsent(type, k -> new LinkedHashMap<>());
  }

  /** Adds a record with the given fields and returns its new id. */
  public synchronized String add(String type, Map<String, Object> fields)
  {
    // Ids here are 18 random hex characters; ids from the real service begin with a prefix that
    // identifies the object type.
    String id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("Id", id);
    r.putAll(fields);
    r.put("Id", id);
    records(type).put(id, r);
    return id;
  }

  void authorize(HttpExchange ex) throws IOException
  {
    Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
    String redirect = p.get("redirect_uri");
    if (!"code".equals(p.get("response_type")) || !clientId.equals(p.get("client_id")) || redirect == null)
    {
      reply(ex, 400, "{\"error\": \"invalid_request\", \"error_description\": \"unknown client or missing redirect_uri\"}");
      return;
    }
    String code = UUID.randomUUID().toString();
    synchronized (this) {
      codes.put(code, redirect);
    }
    // The stub redirects at once; the real service first has the user sign in and approve the
    // client.
    ex.getResponseHeaders().set("Location", redirect + (redirect.indexOf('?') == -1 ? "?" : "&") + "code=" + code
        + (p.containsKey("state") ? "&state=" + enc(p.get("state")) : ""));
    ex.sendResponseHeaders(302, -1);
    ex.close();
  }

  synchronized void token(HttpExchange ex) throws IOException
  {
    Map<String, String> p = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String grant = p.get("grant_type");
    boolean client = clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret"));
    // redirect_uri is not checked here at the code exchange, while the real token endpoint
    // requires it to match the authorize request.
    boolean ok = "authorization_code".equals(grant) && codes.remove(p.get("code")) != null
        || "refresh_token".equals(grant) && refreshTokens.contains(p.get("refresh_token"));
    if (!client || !ok)
    {
      reply(ex, 400, "{\"error\": \"invalid_grant\", \"error_description\": \"authentication failure\"}");
      return;
    }
    String access = UUID.randomUUID().toString();
    accessTokens.add(access);
    String refresh = "refresh_token".equals(grant) ? p.get("refresh_token") : UUID.randomUUID().toString();
    if (!refreshTokens.contains(refresh))
      refreshTokens.add(refresh);
    String base = "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
    // The real token response also carries id, issued_at and signature, which are left out here.
    reply(ex, 200, "{\"access_token\": \"" + access + "\", \"refresh_token\": \"" + refresh + "\", \"instance_url\": \"" + base
        + "\", \"token_type\": \"Bearer\"}");
  }

  synchronized void data(HttpExchange ex) throws IOException
  {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    // Access tokens here never expire; on the real service they lapse when the session times out.
    if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7).trim()))
    {
      reply(ex, 401, error("Session expired or invalid", "INVALID_SESSION_ID"));
      return;
    }
    String path = ex.getRequestURI().getPath().substring(DATA_PATH.length());
    Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
    String method = ex.getRequestMethod();
    if ("POST".equals(method) && q.containsKey("_HttpMethod"))
      method = q.get("_HttpMethod");
    String[] parts = path.replaceAll("^/+|/+$", "").split("/");
    if ("GET".equals(method) && parts[0].equals("query"))
    {
      query(ex, q.getOrDefault("q", ""));
      return;
    }
    if (!parts[0].equals("sobjects") || parts.length < 2)
    {
      reply(ex, 404, error("The requested resource does not exist", "NOT_FOUND"));
      return;
    }
    Map<String, Map<String, Object>> recs = records(parts[1]);
    if (parts.length == 2 && "POST".equals(method))
    {
      // Any field names are stored; the real service rejects fields the object type does not
      // define.
      String id = add(parts[1], json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      reply(ex, 201, "{\"id\": \"" + id + "\", \"success\": true, \"errors\": []}");
      return;
    }
    Map<String, Object> r = parts.length == 3 ? recs.get(parts[2]) : null;
    if (r == null)
    {
      reply(ex, 404, error("The requested resource does not exist", "NOT_FOUND"));
      return;
    }
    switch (method)
    {
      case "GET":
        reply(ex, 200, record(parts[1], r, null));
        return;
      case "PATCH":
        Map<String, Object> f = json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        f.remove("Id");
        r.putAll(f);
        reply(ex, 204, null);
        return;
      case "DELETE":
        recs.remove(parts[2]);
        reply(ex, 204, null);
        return;
      default:
        reply(ex, 405, error("HTTP method not allowed", "METHOD_NOT_ALLOWED"));
    }
  }

  static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.*?))?(?:\\s+LIMIT\\s+(\\d+))?");
  static final Pattern COND = Pattern.compile("(?is)\\(*\\s*(\\w+)\\s*(<=|>=|!=|=|<|>|\\s+LIKE\\s+)\\s*('(?:[^'\\\\]|\\\\.)*'|[^\\s()]+)\\s*\\)*");

  void query(HttpExchange ex, String soql) throws IOException
  {
    Matcher m = SELECT.matcher(soql);
    if (!m.matches())
    {
      reply(ex, 400, error("unexpected query: " + soql, "MALFORMED_QUERY"));
      return;
    }
    String[] fields = m.group(1).split("\\s*,\\s*");
    List<String[]> conds = new ArrayList<>();
    if (m.group(3) != null)
      for (String c : m.group(3).split("(?i)\\s+and\\s+"))
      {
        Matcher cm = COND.matcher(c.trim());
        if (!cm.matches())
        {
          reply(ex, 400, error("unexpected condition: " + c, "MALFORMED_QUERY"));
          return;
        }
        conds.add(new String[] {cm.group(1), cm.group(2).trim().toUpperCase(), cm.group(3)});
      }
    StringBuilder sb = new StringBuilder();
    int n = 0;
    for (Map<String, Object> r : records(m.group(2)).values())
    {
      if (m.group(4) != null && n == Integer.parseInt(m.group(4)))
        break;
      boolean ok = true;
      for (String[] c : conds)
        ok = ok && matches(r.get(c[0]), c[1], c[2]);
      if (!ok)
        continue;
      sb.append(n++ > 0 ? ", " : "").append(record(m.group(2), r, fields));
    }
    reply(ex, 200, "{\"totalSize\": " + n + ", \"done\": true, \"records\": [" + sb + "]}");
  }

  static boolean matches(Object value, String op, String literal)
  {
    if (literal.equalsIgnoreCase("null"))
      return op.equals("=") ? value == null : value != null;
    if (value == null)
      return false;
    String lit = literal.startsWith("'") ? literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1") : literal;
    if (op.equals("LIKE"))
      return String.valueOf(value).toLowerCase().matches(Pattern.quote(lit.toLowerCase()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
    int cmp;
    try {
      cmp = Double.compare(Double.parseDouble(String.valueOf(value)), Double.parseDouble(lit));
    } catch (NumberFormatException e) {
      cmp = String.valueOf(value).compareTo(lit);
    }
    switch (op)
    {
      case "=": return cmp == 0;
      case "!=": return cmp != 0;
      case "<": return cmp < 0;
      case ">": return cmp > 0;
      case "<=": return cmp <= 0;
      default: return cmp >= 0;
    }
  }

  String record(String type, Map<String, Object> r, String[] fields)
  {
    StringBuilder sb = new StringBuilder("{\"attributes\": {\"type\": \"" + type + "\", \"url\": \"" + DATA_PATH + "/sobjects/" + type + "/" + r.get("Id") + "\"}");
    for (String f : fields != null ? List.of(fields) : new ArrayList<>(r.keySet()))
      sb.append(", ").append(quote(f)).append(": ").append(value(r.get(f)));
    return sb.append("}").toString();
  }

  static String value(Object v)
  {
    if (v == null || v instanceof Number || v instanceof Boolean)
      return String.valueOf(v);
    return quote(String.valueOf(v));
  }

  static String quote(String s)
  {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static String error(String message, String code)
  {
    return "{\"message\": " + quote(message) + ", \"errorCode\": \"" + code + "\"}";
  }

  static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

  /** The members of a flat JSON object: strings, numbers, true/false, null. */
  static Map<String, Object> json(String text)
  {
    Map<String, Object> m = new LinkedHashMap<>();
    Matcher pm = PAIR.matcher(text);
    while (pm.find())
    {
      String v = pm.group(2);
      Object o;
      if (v.startsWith("\""))
        o = v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1");
      else if (v.equals("null"))
        o = null;
      else if (v.equals("true") || v.equals("false"))
        o = Boolean.valueOf(v);
      else
        o = Double.valueOf(v);
      m.put(pm.group(1), o);
    }
    return m;
  }

  static Map<String, String> parse(String q)
  {
    Map<String, String> p = new HashMap<>();
    if (q == null || q.isEmpty())
      return p;
    for (String kv : q.split("&"))
    {
      int i = kv.indexOf('=');
      String k = i < 0 ? kv : kv.substring(0, i);
      String v = i < 0 ? "" : kv.substring(i + 1);
      p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return p;
  }

  static String enc(String s)
  {
    return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  static void reply(HttpExchange ex, int status, String json) throws IOException
  {
    if (json == null)
    {
      ex.sendResponseHeaders(status, -1);
      ex.close();
      return;
    }
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }
}
