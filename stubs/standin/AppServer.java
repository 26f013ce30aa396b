/* Stand-in for the app's web service (the maker's server can't be had here): answers the app's own calls
   (com.dordetec.my: URL_APP, URL_APP_MGT, URL_JSON_SYNC, URL_FILE_MGT, URL_FILE_PATH, URL_FILE, URL_OCR_MGT,
   URL_FEEDBACK and the e-invoice lookup) in the formats that code sends and parses. Users, their rows per table,
   balance transactions, held lists and invoices live in memory and in dataDir/state.ser; uploads go to dataDir. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

	static final String				TXT				= "text/plain; charset=UTF-8";
	static final String				FORCE			= "force";
	// protocol keys of a sync call (my.reset_json_param, rpc_json_sync); the other keys are columns
	static final List<String>		PROTO			= Arrays.asList("U_KEY", "SYNC_MODE", "SYNC_TIME", "P_APP_ID", "IS_FORCE", "PDA_OS", "PDA_OS_VER", "SYNC_MODE_DATA", "STK_RESET", "METHOD", "RET_CODE");
	// lists the service itself holds (rows of user -1), served to every user
	static final List<String>		SHARED			= Arrays.asList("APP_CURY", "APP_STOCK", "ERM_INVOICE");
	// the app's columns in its own table order without REC_USN, UPD_USN, REC_TIME, UPD_TIME
	// (mydb.get_table_fields after dordetec.update_database): the order of a mode=force record
	static final Map<String, String> COLS			= new HashMap<String, String>();
	static {
		COLS.put("ACM_DATA", "SN,IS_ACTIVE,ACC_ID_SRC,ACC_ID_DES,MNY_DATE,MNY_PRICE,MNY_DESC,MNY_INTEREST,MNY_PROC,MNY_PRICE_IN,INV_NO,INV_PRICE,INV_QTY,INV_STATUS,INV_RSN,PROC_RSN,PROFIT_RSN,EX_RATE,PROJECT,INV_TYPE,INV_PER,TPL_NAME,I_ORDER");
		COLS.put("ACM_INFO", "SN,IS_ACTIVE,ACC_NAME,ACC_DESC,ACC_TYPE,ACC_ORDER,BANK_MNY,BANK_MNY_ALERT,CARD_OWNER,IS_COUNT,ACC_CURY,CARD_CUTDATE,CARD_PRICE,PROJECT");
		COLS.put("APP_CAT", "SN,IS_ACTIVE,APP_ID,CAT_TYPE,CAT_NAME,CAT_NAME_E,CAT_DESC,I_ORDER");
		COLS.put("APP_CURY", "SN,IS_ACTIVE,CURY_CODE,CASH_IN,DATA_TIME");
		COLS.put("APP_FIELD", "SN,IS_ACTIVE,APP_ID,FIELD_NAME,FIELD_TITLE,FIELD_TYPE,DEF_VALUE,IS_DETAIL,IS_REQ,I_ORDER,SUM_TYPE,IS_1,IS_2,IS_3,IS_4,IS_5");
		COLS.put("APP_ITEM", "SN,IS_ACTIVE,APP_ID,CAT_ID,ITEM_NAME,ITEM_NAME_E,ITEM_DESC,INVEST_TYPE,I_ORDER");
		COLS.put("APP_MAP", "SN,IS_ACTIVE,MAP_ID,MAP_VAL,MAP_NAME_01,MAP_NAME_02,MAP_NAME_03,MAP_ORDER,MAP_DESC,IS_DEFAULT");
		COLS.put("APP_STOCK", "SN,IS_ACTIVE,STK_CODE,STK_NAME,PRICE,DATA_TIME");
		COLS.put("ERM_BGT", "SN,IS_ACTIVE,CAT_ID,BGT_TYPE,BGT_YEAR,BGT_MONTH,BGT,BGT_00,BGT_01,BGT_02,BGT_03,BGT_04,BGT_05,BGT_06,BGT_07,BGT_08,BGT_09,BGT_10,BGT_11,BGT_12");
		COLS.put("ERM_CART", "SN,IS_ACTIVE,ITEM_ID,ACC_ID,CART_STATUS,MNY_DATE,MNY_PRICE,MNY_QTY,MNY_UP,MNY_PLACE,MNY_STORE,MNY_DESC,MNY_LAT,MNY_LNG,EX_RATE");
		COLS.put("ERM_DATA", "SN,IS_ACTIVE,ACC_ID,ITEM_ID,MNY_DATE,MNY_PRICE,MNY_DESC,MNY_INVOICE,MNY_PLACE,MNY_STORE,MAP_LAT,MAP_LNG,BLG_CNT,INV_NO,INV_PRICE,INV_QTY,INV_RSN,INV_STATUS,VAL_01,VAL_02,VAL_03,VAL_04,VAL_05,VAL_06,VAL_07,VAL_08,VAL_09,VAL_10,VAL_11,VAL_12,VAL_13,VAL_14,VAL_15,VAL_16,VAL_17,VAL_18,VAL_19,VAL_20,STK_ACC_ID,EX_RATE,PROJECT,TPL_NAME,I_ORDER,INV_RAW,INV_DETAIL");
		COLS.put("ERM_INVOICE", "SN,IS_ACTIVE,INV_DATE,INV_LEVEL,INV_NO");
		COLS.put("FILE_UPLOAD", "SN,IS_ACTIVE,APP_ID,DATA_SN,FILE_NAME,FILE_REAL_NAME,FILE_EXT,FILE_SIZE,FILE_DESC,IMG_WIDTH,IMG_HEIGHT,IMG_TIME,IS_CONVERT");
		COLS.put("MAP_DATA", "SN,IS_ACTIVE,ITEM_ID,MAP_NAME,MAP_ADDR,MAP_TEL,MAP_URL,MAP_DESC,MAP_DATA,MAP_LAT,MAP_LNG,IS_SHARE,I_ORDER");
	}

	// A device shows itself only by its SYNC_TIME, the start of its last complete sync. known: the
	// balance transactions it has (sent or confirmed); times: when it called.
	static class Dev implements Serializable {
		TreeSet<String>	times	= new TreeSet<String>();
		Set<String>		known	= new HashSet<String>();
		List<String>	sent	= new ArrayList<String>();
		// accounts it added in this sync: their balance already holds its transactions
		Set<String>		added	= new HashSet<String>();
	}

	static class State implements Serializable {
		// the first registered user gets number 10, the admin (conf_mgt)
		long	sn		= 100000, usn = 9, seq = 0;
		Map<String, Map<String, String>>				users	= new HashMap<String, Map<String, String>>();
		// "usn|TABLE" -> sn -> row (column -> value, _T = when the service last stored it)
		Map<String, Map<String, Map<String, String>>>	rows	= new HashMap<String, Map<String, Map<String, String>>>();
		List<Map<String, String>>						trans	= new ArrayList<Map<String, String>>();
		Map<String, Map<String, Dev>>					devs	= new HashMap<String, Map<String, Dev>>();
		Map<String, Map<String, Object>>				invoices = new HashMap<String, Map<String, Object>>();
		// newest versions the version check answers, by P_APP_ID (VERSION, WIDGET_VERSION)
		Map<String, String>								versions = new HashMap<String, String>();
	}

	private final File		data;
	private State			st		= new State();
	private HttpServer		http;

	private AppServer(File pDataDir){
		data = pDataDir;
	}

	public static AppServer start(int pPort, File pDataDir) throws IOException {
		AppServer s = new AppServer(pDataDir);

		pDataDir.mkdirs();
		File f = new File(pDataDir, "state.ser");
		if (f.isFile()){
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				s.st = (State) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		s.http.createContext("/", s::handle);
		s.http.start();

		return s;
	}

	public void stop(){
		http.stop(0);
	}

	// java standin.AppServer [port [name=value ...]]: held data as put_... takes it, fields split by ":",
	// kept in target/server: version=V, widget_version=V, cury=CODE:RATE, stock=CODE:NAME:PRICE,
	// inv_no=yyyy.MM:LEVEL:NO, invoice=NUM:RANDOM:SELLER:DESC/QTY/UNIT_PRICE/AMOUNT[:...]
	public static void main(String[] a) throws IOException {
		int port = a.length > 0 ? Integer.parseInt(a[0]) : 8765;
		AppServer s = start(port, new File("target/server"));

		for (int i = 1; i < a.length; i++){
			String n = a[i].substring(0, a[i].indexOf('='));
			String[] v = a[i].substring(n.length() + 1).split(":");
			if (n.equals("version") || n.equals("widget_version"))
				s.put_version(n.toUpperCase(), v[0]);
			else if (n.equals("cury"))
				s.put_cury(v[0], Double.parseDouble(v[1]));
			else if (n.equals("stock"))
				s.put_stock(v[0], v[1], Double.parseDouble(v[2]));
			else if (n.equals("inv_no"))
				s.put_inv_no(v[0], v[1], v[2]);
			else if (n.equals("invoice")){
				String[][] items = new String[v.length - 3][];
				for (int j = 3; j < v.length; j++)
					items[j - 3] = v[j].split("/");
				s.add_invoice(v[0], v[1], v[2], items);
			}
			else
				throw new IllegalArgumentException(a[i]);
		}
		System.out.println("stand-in web service on http://127.0.0.1:" + port + "/");
	}

	//================================================================ what a run or a test puts in

	// an e-invoice the detail lookup answers; pItems rows: description, quantity, unitPrice, amount
	public synchronized void add_invoice(String pInvNum, String pRandom, String pSeller, String[][] pItems){
		Map<String, Object> inv = new LinkedHashMap<String, Object>();
		ArrayList<Map<String, String>> al = new ArrayList<Map<String, String>>();

		for (int i = 0; i < pItems.length; i++)
			al.add(row("rowNum", String.valueOf(i + 1), "description", pItems[i][0], "quantity", pItems[i][1], "unitPrice", pItems[i][2], "amount", pItems[i][3]));
		inv.put("code", "200");
		inv.put("invNum", pInvNum);
		inv.put("sellerName", pSeller);
		inv.put("details", al);
		st.invoices.put(pInvNum + "/" + pRandom, inv);
		save();
	}

	// the newest version that the check of pAppId (VERSION, WIDGET_VERSION) answers; null: no answer
	public synchronized void put_version(String pAppId, String pVersion){
		if (pVersion == null)
			st.versions.remove(pAppId);
		else
			st.versions.put(pAppId, pVersion);
		save();
	}

	// exchange rate of a currency (APP_CURY)
	public synchronized void put_cury(String pCode, double pCashIn){
		held("APP_CURY", 1, "CURY_CODE", pCode, "CASH_IN", BigDecimal.valueOf(pCashIn).toPlainString(), "DATA_TIME", now());
	}

	// price of a stock (APP_STOCK)
	public synchronized void put_stock(String pCode, String pName, double pPrice){
		held("APP_STOCK", 1, "STK_CODE", pCode, "STK_NAME", pName, "PRICE", BigDecimal.valueOf(pPrice).toPlainString(), "DATA_TIME", now());
	}

	// a winning number of the receipt lottery (ERM_INVOICE); pDate "yyyy.MM"
	public synchronized void put_inv_no(String pDate, String pLevel, String pNo){
		held("ERM_INVOICE", 3, "INV_DATE", pDate, "INV_LEVEL", pLevel, "INV_NO", pNo);
	}

	// a held row, replacing the one with the same first pKeys values
	private void held(String pTable, int pKeys, String... kv){
		Map<String, Map<String, String>> t = table("-1", pTable);
		Map<String, String> r = row(kv);
		String sn = null;

		for (Map<String, String> x : t.values()){
			boolean b = true;
			for (int i = 0; i < pKeys; i++)
				b &= kv[2 * i + 1].equals(x.get(kv[2 * i]));
			if (b)
				sn = x.get("SN");
		}
		r.putAll(row("SN", sn == null ? String.valueOf(++st.sn) : sn, "IS_ACTIVE", "T", "REC_USN", "-1", "UPD_USN", "-1", "REC_TIME", now(), "UPD_TIME", now()));
		store(t, r);
		save();
	}

	//================================================================ http
	private synchronized void handle(HttpExchange x) throws IOException {
		String sPath = x.getRequestURI().getPath(), sRet;
		byte[] body = x.getRequestBody().readAllBytes();
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> p = new HashMap<String, String>();
		Object[] file = null;

		try {
			form(p, x.getRequestURI().getRawQuery());
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				form(p, new String(body, StandardCharsets.UTF_8));
			else if (ct != null && ct.startsWith("multipart/form-data"))
				file = multipart(p, body, ct);

			if (sPath.startsWith("/file_path/") || sPath.startsWith("/file/")){
				File f = new File(data, sPath.startsWith("/file/") ? "file/" + sPath.substring(6) : "files/" + sPath.substring(11));
				if (sPath.contains("..") || !f.isFile())
					send(x, 404, TXT, "not found");
				else
					send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				return;
			}
			if (sPath.equals("/json_sync")){
				Map<String, String> req = new HashMap<String, String>();
				for (Map.Entry<String, Object> e : new Json(new String(body, StandardCharsets.UTF_8)).object().entrySet())
					req.put(e.getKey(), String.valueOf(e.getValue()));
				Map<String, Object> r = rpc(req);
				// null: no version held for the check
				if (r == null)
					send(x, 404, TXT, "not found");
				else
					send(x, 200, "application/json; charset=UTF-8", json(r));
				return;
			}
			if (sPath.equals("/app"))
				sRet = p.containsKey("mode") ? force(p) : app(p);
			else if (sPath.equals("/app_mgt"))
				sRet = app_mgt(p);
			else if (sPath.equals("/file_mgt"))
				sRet = file_mgt(p, file);
			else if (sPath.equals("/ocr_mgt"))
				sRet = ocr(p, file);
			else if (sPath.equals("/feedback"))
				sRet = feedback(p, file);
			else if (sPath.equals("/inv_api")){
				Object inv = st.invoices.get(p.get("invNum") + "/" + p.get("randomNumber"));
				sRet = json(inv != null ? inv : row("code", "904", "msg", "no such invoice"));
			}
			else {
				send(x, 404, TXT, "not found");
				return;
			}
			// null: not signed in
			if (sRet == null)
				send(x, 403, TXT, "-1");
			else
				send(x, 200, TXT, sRet);
		} catch (Exception e) {
			send(x, 500, TXT, e.toString());
		}
	}

	private static void send(HttpExchange x, int pCode, String pType, String pText) throws IOException {
		send(x, pCode, pType, pText.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int pCode, String pType, byte[] pBody) throws IOException {
		x.getResponseHeaders().set("Content-Type", pType);
		x.sendResponseHeaders(pCode, pBody.length == 0 ? -1 : pBody.length);
		OutputStream os = x.getResponseBody();
		os.write(pBody);
		os.close();
	}

	// name=value&... (values the app leaves unencoded are kept as they are)
	private static void form(Map<String, String> p, String s){
		if (s == null || s.equals(""))
			return;
		for (String kv : s.split("&")){
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	private static String dec(String s){
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// fields into p; returns {file name, bytes} of the first file part. conf_db closes the body
	// after every field, so parts are read between any two boundary lines.
	private static Object[] multipart(Map<String, String> p, byte[] b, String ct){
		byte[] d = ("--" + ct.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Object[] file = null;

		for (int i = find(b, d, 0); i >= 0; ){
			int s = i + d.length, e = find(b, d, s), end = e < 0 ? b.length : e, h = find(b, crlf2, s);
			if (h > 0 && h < end){
				String head = new String(b, s, h - s, StandardCharsets.UTF_8);
				if (end >= h + 6 && b[end - 2] == '\r' && b[end - 1] == '\n')
					end -= 2;
				byte[] v = Arrays.copyOfRange(b, h + 4, Math.max(h + 4, end));
				String name = attr(head, "name"), fn = attr(head, "filename");
				if (fn != null && file == null)
					file = new Object[]{fn.substring(fn.lastIndexOf('/') + 1), v};
				else if (fn == null && name != null)
					p.put(name, new String(v, StandardCharsets.UTF_8));
			}
			i = e;
		}

		return file;
	}

	private static String attr(String pHead, String pName){
		Matcher m = Pattern.compile("[;\\s]" + pName + "=\"([^\"]*)\"").matcher(pHead);

		return m.find() ? m.group(1) : null;
	}

	private static int find(byte[] b, byte[] pat, int from){
		outer:
		for (int i = from; i <= b.length - pat.length; i++){
			for (int j = 0; j < pat.length; j++)
				if (b[i + j] != pat[j])
					continue outer;
			return i;
		}

		return -1;
	}

	//================================================================ URL_APP
	private String app(Map<String, String> p) throws IOException {
		String uid = p.getOrDefault("uid", ""), key = p.getOrDefault("ukey", ""), act = p.getOrDefault("act", ""), usn = null;
		Map<String, String> u = null;

		for (Map.Entry<String, Map<String, String>> e : st.users.entrySet())
			if (e.getValue().get("UID").equals(uid)){
				usn = e.getKey();
				u = e.getValue();
			}

		if (act.equals("register")){
			if (u != null || uid.equals(""))
				return "-1@@" + uid;
			usn = String.valueOf(++st.usn);
			u = row("UID", uid, "KEY", key, "EMAIL", p.getOrDefault("email", ""));
			st.users.put(usn, u);
		}
		else if (act.equals("chgpwd") && u != null && u.get("KEY").equals(key))
			u.put("KEY", p.getOrDefault("nkey", ""));
		else if (act.equals("fgtpwd") && u != null && !u.get("EMAIL").equals("") && u.get("EMAIL").equalsIgnoreCase(p.getOrDefault("email", ""))){
			// a new password, "mailed" to dataDir/mail
			String pwd = String.format("%08d", new SecureRandom().nextInt(100000000));
			u.put("KEY", md5(pwd));
			write(new File(data, "mail/" + uid + ".txt"), ("To: " + u.get("EMAIL") + "\nUser: " + uid + "\nNew password: " + pwd + "\n").getBytes(StandardCharsets.UTF_8));
		}
		else if (act.equals("deluser") && u != null && u.get("KEY").equals(key)){
			final String sUsn = usn;
			st.users.remove(sUsn);
			st.devs.remove(sUsn);
			st.rows.keySet().removeIf(k -> k.startsWith(sUsn + "|"));
			st.trans.removeIf(r -> r.get("_USN").equals(sUsn));
			rm(new File(data, "files/db/" + sUsn));
			save();
			return sUsn + "@@deleted";
		}
		else
			return act.equals("deluser") ? "fail: " + uid : "-1@@" + uid;
		save();

		return usn + "@@" + uid + "@@" + u.get("KEY") + "@@" + now();
	}

	// mode=force: every row of one table, "v@@v@@...@@upd_time" records joined by ";"
	private String force(Map<String, String> p){
		String usn = p.getOrDefault("usn", ""), tbl = p.getOrDefault("app_id", "").toUpperCase(), cols = COLS.get(tbl);
		StringBuilder sb = new StringBuilder();

		if (!auth(usn, p.get("ukey")) || cols == null)
			return "";
		dev(usn, FORCE);
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		if (SHARED.contains(tbl))
			l.addAll(table("-1", tbl).values());
		l.addAll(table(usn, tbl).values());
		for (Map<String, String> r : l){
			sb.append(sb.length() > 0 ? ";" : "");
			// the client splits before it undoes @@@ and $$$, so line breaks and tabs go as they are
			for (String c : cols.split(","))
				sb.append(r.getOrDefault(c, "").replace("@@@", "\n").replace("$$$", "\t")).append("@@");
			sb.append(r.getOrDefault("UPD_TIME", ""));
		}
		save();

		return sb.toString();
	}

	//================================================================ URL_APP_MGT
	// account balances "sn@@bank_mny@@upd_time;..." of mode M(obile), S(erver) or L(ast time):
	// answers "n@@mode" and one "sn@@bank_mny" record per balance the device is to take
	private String app_mgt(Map<String, String> p){
		String usn = p.getOrDefault("usn", ""), mode = p.getOrDefault("sync_mode_data", "L"), ret = "";
		int n = 0;

		if (!auth(usn, p.get("ukey")))
			return "-1";
		Map<String, Map<String, String>> t = table(usn, "ACM_INFO");
		for (String rec : p.getOrDefault("data", "").split(";")){
			String[] f = rec.split("@@", -1);
			Map<String, String> a = f.length < 3 ? null : t.get(f[0]);
			if (a == null)
				continue;
			if (mode.equals("M") || mode.equals("L") && f[2].compareTo(a.getOrDefault("UPD_TIME", "")) > 0)
				a.put("BANK_MNY", f[1]);
			else {
				ret += ";" + f[0] + "@@" + a.getOrDefault("BANK_MNY", "0");
				n++;
			}
		}
		save();

		return n + "@@" + mode + ret;
	}

	//================================================================ URL_JSON_SYNC
	private Map<String, Object> rpc(Map<String, String> p){
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		String mode = p.getOrDefault("SYNC_MODE", ""), tbl = p.getOrDefault("P_APP_ID", "").toUpperCase();
		String usn = p.getOrDefault("UPD_USN", ""), key = p.getOrDefault("SYNC_TIME", ""), now = now();

		r.put("RET_CODE", "SUCCESS");
		if (mode.equals("CTRL_CHK")){
			if (!st.versions.containsKey(tbl))
				return null;
			r.put(tbl, st.versions.get(tbl));
			return r;
		}
		if (!auth(usn, p.get("U_KEY"))){
			r.put("RET_CODE", "AUTH_FAIL");
			return r;
		}
		Dev dev = dev(usn, key);
		// the row: column values come URL-encoded
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!PROTO.contains(e.getKey()))
				row.put(e.getKey(), dec(e.getValue()));
		row.putIfAbsent("UPD_TIME", now);
		row.putIfAbsent("REC_TIME", now);
		String sn = row.getOrDefault("SN", "");
		Map<String, Map<String, String>> t = table(usn, tbl);

		if (mode.equals("L2S_ADD")){
			sn = String.valueOf(++st.sn);
			row.put("SN", sn);
			store(t, row);
			dev.added.add(sn);
		}
		else if (mode.equals("L2S_UPD")){
			Map<String, String> srv = t.get(sn);
			String m = p.getOrDefault("SYNC_MODE_DATA", "L"), su = srv == null ? "" : srv.getOrDefault("UPD_TIME", "");
			if (srv != null && (m.equals("S") ? !su.equals(row.get("UPD_TIME")) : !m.equals("M") && su.compareTo(row.get("UPD_TIME")) > 0)){
				r.put("RET_CODE", "UPDATED");
				out.add(srv);
			}
			else {
				// the service keeps the balance: opening balance plus the balance transactions
				if (srv != null && tbl.equals("ACM_INFO"))
					row.put("BANK_MNY", srv.getOrDefault("BANK_MNY", "0"));
				store(t, row);
			}
		}
		else if (mode.equals("S2L_UPD")){
			List<String> skip = Arrays.asList(sn.trim().split("\\s*,\\s*"));
			if (SHARED.contains(tbl))
				out.addAll(table("-1", tbl).values());
			for (Map<String, String> x : t.values())
				if (x.get("_T").compareTo(key) >= 0 && !skip.contains(x.get("SN")))
					out.add(x);
		}
		else if (mode.equals("TRX_ADD")){
			String seq = String.valueOf(++st.seq);
			row.put("_USN", usn);
			row.put("_SEQ", seq);
			row.put("_T", now);
			st.trans.add(row);
			dev.known.add(seq);
			Map<String, String> acc = table(usn, "ACM_INFO").get(row.get("ACC_ID"));
			if (acc != null && !dev.added.contains(row.get("ACC_ID")))
				acc.put("BANK_MNY", num(acc.get("BANK_MNY")).add(num(row.get("PRICE"))).toPlainString());
		}
		else if (mode.equals("TRX_UPD")){
			// the other devices' transactions since this device's last complete sync
			dev.sent.clear();
			for (Map<String, String> x : st.trans)
				if (x.get("_USN").equals(usn) && x.get("_T").compareTo(key) >= 0 && !dev.known.contains(x.get("_SEQ"))){
					out.add(x);
					dev.sent.add(x.get("_SEQ"));
				}
		}
		else if (mode.equals("TRX_UPD_COMP"))
			dev.known.addAll(dev.sent);
		else
			r.put("RET_CODE", "UNKNOWN_MODE");
		r.put("SN", sn);
		r.put("DATA", out);
		save();

		return r;
	}

	// The device calling with pKey. A SYNC_TIME not seen before is the same device as the one whose
	// calls came first at or after that time (its previous SYNC_TIME, or a force reload of a new one).
	private Dev dev(String usn, String pKey){
		Map<String, Dev> m = st.devs.computeIfAbsent(usn, k -> new HashMap<String, Dev>());
		Dev d = m.get(pKey);

		if (d == null){
			Dev prev = null;
			String pt = null;
			for (Dev c : pKey.equals(FORCE) ? new ArrayList<Dev>() : m.values()){
				String s = c.times.ceiling(pKey);
				if (s != null && (pt == null || s.compareTo(pt) < 0)){
					prev = c;
					pt = s;
				}
			}
			d = new Dev();
			if (prev != null && prev != m.get(FORCE)){
				d.known.addAll(prev.known);
				prev.times.clear();
			}
			m.put(pKey, d);
		}
		d.times.add(now());

		return d;
	}

	//================================================================ URL_FILE_MGT, URL_OCR_MGT, URL_FEEDBACK
	private String file_mgt(Map<String, String> p, Object[] file) throws IOException {
		String usn = p.getOrDefault("usn", ""), act = p.getOrDefault("act", ""), path = p.getOrDefault("p_sn", "");
		File dir = new File(data, "files/db/" + usn), f = new File(data, "files/" + path);
		boolean mine = path.startsWith("db/" + usn + "/") && !path.contains("..") && f.isFile();

		if (!auth(usn, p.get("ukey")))
			return act.equals("upload") ? null : "-1@@" + act;
		if (act.equals("list")){
			File[] l = dir.listFiles();
			l = l == null ? new File[0] : l;
			Arrays.sort(l, (a, b) -> Long.compare(a.lastModified(), b.lastModified()) * ("desc".equals(p.get("sort")) ? -1 : 1));
			String s = l.length + "@@OK";
			for (File x : l)
				s += ";db/" + usn + "/" + x.getName() + "@@" + x.getName() + "@@" + (x.length() + 1023) / 1024 + "K@@" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(x.lastModified()));
			return s;
		}
		if (act.equals("read"))
			return mine ? "1@@" + f.getName() + "@@" + path : "-1";
		if (act.equals("del"))
			return (mine && f.delete() ? "deleted: " : "fail: ") + path;
		if (!act.equals("upload") || file == null)
			return "-1";
		if ("105".equals(p.get("app_id"))){
			write(new File(dir, (String) file[0]), (byte[]) file[1]);
			return "db/" + usn + "/" + file[0];
		}
		// an image of FILE_UPLOAD row p_sn: served at file_path/img/<name>, the name goes into the row
		String name = path + "_" + file[0];
		write(new File(data, "files/img/" + name), (byte[]) file[1]);
		Map<String, String> r = table(usn, "FILE_UPLOAD").get(path);
		if (r != null){
			r.put("FILE_REAL_NAME", name);
			store(table(usn, "FILE_UPLOAD"), r);
			save();
		}

		return name;
	}

	private String ocr(Map<String, String> p, Object[] file) throws Exception {
		if (!auth(p.getOrDefault("usn", ""), p.get("ukey")) || file == null)
			return null;
		File f = new File(data, "ocr/" + System.currentTimeMillis() + ".jpg");
		write(f, (byte[]) file[1]);
		Process pr = new ProcessBuilder("tesseract", f.getPath(), "stdout", "--psm", "7").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String s = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		pr.waitFor();

		return s.trim();
	}

	private String feedback(Map<String, String> p, Object[] file) throws IOException {
		String name = "feedback/" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + "_" + p.getOrDefault("usn", "");
		String s = "usn: " + p.get("usn") + "\npda_ver: " + p.get("pda_ver") + "\npda_os_ver: " + p.get("pda_os_ver") + "\n\n" + dec(p.getOrDefault("msg", "")) + "\n";

		write(new File(data, name + ".txt"), s.getBytes(StandardCharsets.UTF_8));
		if (file != null)
			write(new File(data, name + ".log"), (byte[]) file[1]);

		return "OK";
	}

	//================================================================ state
	private boolean auth(String usn, String pKey){
		Map<String, String> u = st.users.get(usn);

		return u != null && u.get("KEY").equals(pKey);
	}

	private Map<String, Map<String, String>> table(String usn, String pTable){
		return st.rows.computeIfAbsent(usn + "|" + pTable, k -> new LinkedHashMap<String, Map<String, String>>());
	}

	private static void store(Map<String, Map<String, String>> t, Map<String, String> r){
		r.put("_T", now());
		t.put(r.get("SN"), r);
	}

	private void save(){
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, "state.ser")))) {
			out.writeObject(st);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void write(File f, byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	private static void rm(File f){
		File[] l = f.listFiles();

		for (int i = 0; l != null && i < l.length; i++)
			rm(l[i]);
		f.delete();
	}

	private static Map<String, String> row(String... kv){
		Map<String, String> m = new LinkedHashMap<String, String>();

		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);

		return m;
	}

	private static BigDecimal num(String s){
		try {
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	static String now(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s){
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	//================================================================ JSON (flat objects and lists of them)
	// keys starting with "_" are the service's own and are left out
	static String json(Object o){
		StringBuilder sb = new StringBuilder();

		if (o instanceof Map){
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				if (!e.getKey().toString().startsWith("_"))
					sb.append(sb.length() > 0 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return "{" + sb + "}";
		}
		if (o instanceof List){
			for (Object x : (List<?>) o)
				sb.append(sb.length() > 0 ? "," : "").append(json(x));
			return "[" + sb + "]";
		}
		for (char c : String.valueOf(o).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));

		return "\"" + sb + "\"";
	}

	// reads one object of strings, numbers, true/false/null (null becomes "")
	static class Json {
		private final String s;
		private int i;

		Json(String pText){
			s = pText;
		}

		Map<String, Object> object(){
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			ws();
			i++;
			ws();
			if (s.charAt(i) == '}')
				return m;
			do {
				ws();
				String k = value();
				ws();
				i++;
				ws();
				m.put(k, value());
				ws();
			} while (s.charAt(i++) == ',');

			return m;
		}

		private String value(){
			StringBuilder sb = new StringBuilder();
			char c;

			if (s.charAt(i) != '"'){
				int b = i;
				while (i < s.length() && ",} \t\r\n".indexOf(s.charAt(i)) < 0)
					i++;
				return s.substring(b, i).equals("null") ? "" : s.substring(b, i);
			}
			i++;
			while ((c = s.charAt(i++)) != '"'){
				if (c == '\\'){
					c = s.charAt(i++);
					if (c == 'u'){
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					}
					else if ("nrtbf".indexOf(c) >= 0)
						c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
				sb.append(c);
			}

			return sb.toString();
		}

		private void ws(){
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
