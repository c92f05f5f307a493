// Stand-in for the app's backend (not part of the app; the real one can't be had).
package plantserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Stand-in for the app's backend (not part of the app): the "action"s of POST /plant/Admin, on the
 * tables of {@link Db}. The contract is the client's own calls; every scalar goes out as text.
 */
final class Actions {
	private static final int PAGE = 10;
	private static final String[] FARMER = { "id", "Username", "RealName", "NickName", "Tel", "IdNumber", "Gender",
			"Province", "Country", "City", "Detail", "PlantsType", "PlantsArea", "Pic", "Balance", "Level", "IsVip",
			"IsHidden", "IntegralMall", "IntegralBBS", "UpdateTime", "LastLoginTime", "DiscountRate" };
	private static final String[] CONSULTANT = { "id", "Name", "Photo", "Profile", "Profession", "Tel", "Role", "State" };
	private static final String[] GOODS = { "id", "Name", "Profile", "Detail", "Pic", "Price", "Tag", "TypeName",
			"SubTypeName", "SubSubTypeName", "PriceAll", "Store", "SalesVolume", "Column", "PageView", "CreateTime",
			"UpdateTime" };
	private static final String[] BOARD = { "id", "Title", "Detail", "Nickname", "Contact", "Pic", "BType", "PostTime",
			"UpdateTime", "ClickRate" };
	private static final String[] POST = { "id", "Title", "Content", "Type", "NickName", "CreateTime", "ClickRate" };
	private static final String PREPAID = "预付款支付";
	private static final String PENDING = "审核中";

	private final Db db;
	private final Path uploads;
	private final AtomicLong uploadCount = new AtomicLong();
	/** The request being handled (handle() is synchronized). */
	private Map<String, String> in;
	private Multipart upload;

	Actions(Db db, Path uploads) {
		this.db = db;
		this.uploads = uploads;
	}

	synchronized Map<String, Object> handle(Map<String, String> params, Multipart multipart) {
		in = params;
		upload = multipart != null && multipart.fileData != null ? multipart : null;
		switch (p("action")) {
		// account
		case "login": return login();
		case "register": return register();
		case "forgetpassword": return forgetPassword();
		case "personalMessage": return personalMessage();
		case "updatePerson": return updatePerson();
		case "personal": return personalUpload();
		case "plantType": return plantType();
		case "exit": return exit();
		case "version": return version();
		case "homePagePic": return list(db.rows("banner"), "Location");
		// experts and chat
		case "experts": return consultants(c -> true);
		case "expertall": return consultants(c -> !"2".equals(c.get("Role")));
		case "jishu": return consultants(c -> "2".equals(c.get("Role")));
		case "technology": return technology();
		case "talk": return upload != null ? talkInsert(p("fromUserId"), p("toUserId"), "2") : talk();
		case "response": return talkInsert(p("FromUserId"), p("ToUserId"), "1");
		case "sendSound": return talkInsert(p("fromUserId"), p("toUserId"), "3");
		case "message": return message();
		// shop, cart, pay
		case "shop": return shop();
		case "shopPagePic": return shopPagePic();
		case "site": return list(db.rows("site"), "id", "Name", "Tel", "Address", "LONG", "LAT");
		case "inputCar": return inputCar();
		case "shopCar": return shopCar();
		case "deleteCar": return deleteCar();
		case "pay": return pay();
		case "submitOrder": return submitOrder();
		// orders and services
		case "myProOrder": return paged(newestFirst(db.where("order", "UserId", p("userId"))), "id", "Code", "Name",
				"State", "PriceTotal", "Site", "GetType", "PostType", "CreateTime");
		case "myProOrderDetail": return list(db.where("orderline", "OrderId", p("orderId")), "Name", "Pic",
				"PriceDiscount", "Tag", "Quantity");
		case "serviceType": return list(db.rows("servicetype"), "id", "Name");
		case "serviceProject": return list(db.where("serviceproject", "TypeId", p("id")), "id", "Name", "Title",
				"Detail", "Type", "SubType", "Plant", "Price");
		case "submitService": return submitService();
		case "myServiceOrder": return paged(newestFirst(db.where("serviceorder", "UserId", p("userId"))), "id", "Code",
				"Name", "ServiceName", "TypeName", "Price", "Area", "State", "CreateTime");
		// supply-demand board
		case "business": return board("");
		case "buy": return board("求购");
		case "sell": return board("出售");
		case "MyPublish": return paged(newestFirst(db.where("board", "UserId", p("userId"))), BOARD);
		case "replyPlat": return replies("board", "boardreply", p("platId"), "Pic", "Nickname");
		case "platReply": return reply("board", "boardreply");
		case "publishPlatMessage": return publishBoard("");
		case "publishMessage": return upload == null ? fail() : publishBoard(store(".jpg"));
		// circles and posts
		case "friend": return friend();
		case "friendItem": return paged(newestFirst(db.where("post", "CircleId", p("id"))), POST);
		case "publishPostLoad": return list(db.rows("circle"), "Name");
		case "publishPost": return publishPost();
		case "myPublishPost": return paged(newestFirst(db.where("post", "UserId", p("userId"))), POST);
		case "postcenter": return replies("post", "postreply", p("postId"), "Image", "NickName");
		case "postReply": return reply("post", "postreply");
		// insurance, loan, policy news
		case "loan": return texts("LoanTitle", "LoanContract");
		case "protection": return texts("InsuranceTitle", "InsuranceContract");
		case "protect": return protect();
		case "insuranceList": return list(newestFirst(db.where("insurance", "UserId", p("userId"))), "OrderCode",
				"Age", "InsuranceType", "InsuranceTime", "Premium", "Coverage", "State", "CreateTime", "Name", "Phone",
				"IdCard");
		case "loanList": return list(newestFirst(db.where("loanapp", "UserId", p("userId"))), "id", "Money", "Time",
				"State", "CreateTime");
		case "applyLoan": return applyLoan();
		case "getPolicyType": return policyType();
		case "getPolicyList": return list(newestFirst(db.where("policy", "CatId", p("id"))), "id", "Title");
		case "getPolicy": return policy();
		default: return fail();
		}
	}

	/** Sets the version text that the "version" action answers. */
	synchronized void setVersion(String version) {
		db.rows("version").get(0).put("Version", version);
	}

	// ---------------------------------------------------------------- account

	private Map<String, Object> login() {
		String user = p("username"), password = p("password");
		if (user.isEmpty())
			return fail();
		for (Map<String, String> f : db.rows("farmer")) {
			if ((user.equals(f.get("Username")) || user.equals(f.get("Tel"))) && password.equals(f.get("Password"))) {
				f.put("LastLoginTime", now());
				return data(ok(), view(f, FARMER));
			}
		}
		Map<String, String> c = db.find("consultant", "Username", user);
		if (c != null && password.equals(c.get("Password"))) {
			c.put("State", "1");
			return data(result("zhuanjia"), view(c, "id", "Username", "Name", "Photo"));
		}
		return fail();
	}

	private Map<String, Object> register() {
		String username = p("username"), phone = p("phone"), idCard = p("idCard"), password = p("password");
		if (username.isEmpty() || phone.isEmpty() || password.isEmpty())
			return fail();
		String clash = clash(null, username, phone, idCard);
		if (clash != null)
			return result(clash);
		Map<String, String> f = new LinkedHashMap<>();
		f.put("Username", username);
		f.put("Password", password);
		f.put("RealName", p("realname"));
		f.put("NickName", p("realname"));
		f.put("Tel", phone);
		f.put("IdNumber", idCard);
		f.put("Province", p("province"));
		f.put("City", p("city"));
		f.put("Country", p("downtown"));
		f.put("Detail", p("address"));
		f.put("PlantsType", p("planttype"));
		f.put("PlantsArea", p("plantarea").isEmpty() ? "0" : p("plantarea"));
		f.put("Balance", "0.00");
		f.put("Level", "1");
		f.put("IsVip", "notVip");
		f.put("IsHidden", "0");
		f.put("IntegralMall", "0");
		f.put("IntegralBBS", "0");
		f.put("UpdateTime", now());
		f.put("LastLoginTime", now());
		f.put("DiscountRate", "1");
		db.insert("farmer", f);
		return ok();
	}

	/** The register/updatePerson answer for a taken username, phone or id number, or null. */
	private String clash(Map<String, String> self, String username, String phone, String idCard) {
		for (Map<String, String> f : db.rows("farmer")) {
			if (f == self)
				continue;
			if (username.equals(f.get("Username")))
				return "existUsername";
			if (phone.equals(f.get("Tel")))
				return "existTel";
			if (!idCard.isEmpty() && idCard.equals(f.get("IdNumber")))
				return "existIdNumber";
		}
		if (db.find("consultant", "Username", username) != null)
			return "existUsername";
		return null;
	}

	private Map<String, Object> forgetPassword() {
		Map<String, String> f = p("phone").isEmpty() ? null : db.find("farmer", "Tel", p("phone"));
		if (f == null || p("password").isEmpty())
			return fail();
		f.put("Password", p("password"));
		f.put("UpdateTime", now());
		return ok();
	}

	private Map<String, Object> personalMessage() {
		Map<String, String> f = farmer(p("userId"));
		return f == null ? fail() : data(ok(), view(f, FARMER));
	}

	private Map<String, Object> updatePerson() {
		Map<String, String> f = farmer(p("userId"));
		String username = p("username"), phone = p("phone"), idCard = p("idCard");
		if (f == null || username.isEmpty() || phone.isEmpty())
			return fail();
		String clash = clash(f, username, phone, idCard);
		if (clash != null)
			return result(clash);
		f.put("RealName", p("realName"));
		f.put("NickName", p("nickName"));
		f.put("Tel", phone);
		f.put("Detail", p("address"));
		f.put("PlantsType", p("plantType"));
		f.put("PlantsArea", p("plantArea").isEmpty() ? "0" : p("plantArea"));
		f.put("IdNumber", idCard);
		f.put("Username", username);
		f.put("UpdateTime", now());
		return ok();
	}

	private Map<String, Object> personalUpload() {
		Map<String, String> f = farmer(p("userId")), c = consultant(p("userId"));
		if (upload == null || (f == null && c == null))
			return fail();
		String name = store(".jpg");
		if (f != null) {
			f.put("Pic", name);
			f.put("UpdateTime", now());
		} else {
			c.put("Photo", name);
		}
		return ok();
	}

	private Map<String, Object> plantType() {
		return list(db.rows("planttype"), "PlantType");
	}

	private Map<String, Object> exit() {
		Map<String, String> c = consultant(p("userId"));
		if (c != null)
			c.put("State", "0");
		return ok();
	}

	private Map<String, Object> version() {
		return list(db.rows("version"), "Version", "Url", "Content");
	}

	// ---------------------------------------------------------------- experts and chat

	private Map<String, Object> consultants(Predicate<Map<String, String>> kind) {
		String type = p("type"), search = p("search");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> c : db.rows("consultant")) {
			if (!kind.test(c))
				continue;
			if (!type.isEmpty() && !type.equals("全部")
					&& !Arrays.asList(c.get("Profession").split(",")).contains(type))
				continue;
			if (!search.isEmpty() && !c.get("Name").contains(search))
				continue;
			rows.add(c);
		}
		return paged(rows, CONSULTANT);
	}

	/** The farmers who chatted with the expert userId, the latest conversation first. */
	private Map<String, Object> technology() {
		String expert = p("userId");
		List<Map<String, String>> talks = newestFirst(db.rows("talk"));
		Set<Map<String, String>> farmers = new LinkedHashSet<>();
		if (consultant(expert) != null) {
			for (Map<String, String> t : talks) {
				String other = expert.equals(t.get("FromUserId")) ? t.get("ToUserId")
						: expert.equals(t.get("ToUserId")) ? t.get("FromUserId") : null;
				Map<String, String> f = farmer(other);
				if (f != null)
					farmers.add(f);
			}
		}
		return paged(new ArrayList<>(farmers), "id", "Username", "Tel", "Pic");
	}

	/** The conversation between FromUserId and ToUserId, oldest first. */
	private Map<String, Object> talk() {
		String me = p("FromUserId"), other = p("ToUserId");
		List<Object> data = new ArrayList<>();
		for (Map<String, String> t : db.rows("talk")) {
			boolean out = me.equals(t.get("FromUserId")) && other.equals(t.get("ToUserId"));
			boolean back = other.equals(t.get("FromUserId")) && me.equals(t.get("ToUserId"));
			if (out || back)
				data.add(talkView(t, me));
		}
		return data(ok(), data);
	}

	private static Map<String, String> talkView(Map<String, String> t, String me) {
		Map<String, String> v = view(t, "id", "FromUserId", "ToUserId", "MsgType", "Time", "ContentType", "Content");
		v.put("MsgType", me.equals(t.get("FromUserId")) ? "1" : "2");
		return v;
	}

	/** A chat row: contentType "1" text (param content), "2" image / "3" voice (the upload). */
	private Map<String, Object> talkInsert(String from, String to, String contentType) {
		if (person(from) == null || person(to) == null)
			return fail();
		String content;
		if (contentType.equals("1")) {
			content = p("content");
			if (content.isEmpty())
				return fail();
		} else {
			if (upload == null)
				return fail();
			content = store(contentType.equals("2") ? ".jpg" : ".3gp");
		}
		Map<String, String> t = new LinkedHashMap<>();
		t.put("FromUserId", from);
		t.put("ToUserId", to);
		t.put("Time", time());
		t.put("ContentType", contentType);
		t.put("Content", content);
		t.put("Pushed", "0");
		db.insert("talk", t);
		return ok();
	}

	/** Push: the oldest not-yet-pushed chat row addressed to userId, with its sender. */
	private Map<String, Object> message() {
		String me = p("userId");
		for (Map<String, String> t : db.rows("talk")) {
			if (!me.equals(t.get("ToUserId")) || "1".equals(t.get("Pushed")))
				continue;
			t.put("Pushed", "1");
			String from = t.get("FromUserId");
			Map<String, String> sender;
			Map<String, String> c = consultant(from), f = farmer(from);
			if (c != null) {
				sender = view(c, CONSULTANT);
			} else if (f != null) {
				sender = new LinkedHashMap<>();
				sender.put("id", from);
				sender.put("Name", f.get("RealName"));
				sender.put("Photo", f.get("Pic"));
				sender.put("Tel", f.get("Tel"));
				sender.put("Profession", "");
				sender.put("Profile", "");
			} else {
				continue;
			}
			Map<String, Object> r = data(ok(), sender);
			r.put("content", Collections.singletonList(talkView(t, me)));
			return r;
		}
		return fail();
	}

	// ---------------------------------------------------------------- shop, cart, pay

	private Map<String, Object> shop() {
		String sub = p("subType"), subSub = p("SubsubType");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> g : newestFirst(db.rows("goods"))) {
			if (!sub.isEmpty() && !sub.equals("全部") && !sub.equals(g.get("SubTypeName")))
				continue;
			if (!subSub.isEmpty() && !subSub.equals(g.get("SubSubTypeName")))
				continue;
			rows.add(goodsView(g));
		}
		return paged(rows, (String[]) null);
	}

	private Map<String, Object> shopPagePic() {
		List<Object> data = new ArrayList<>();
		for (Map<String, String> g : db.where("goods", "Banner", "1"))
			data.add(goodsView(g));
		return data(ok(), data);
	}

	private static Map<String, String> goodsView(Map<String, String> g) {
		Map<String, String> v = view(g, GOODS);
		v.put("prices", g.get("Price"));
		return v;
	}

	private Map<String, Object> inputCar() {
		Map<String, String> f = farmer(p("userId")), g = db.byId("goods", p("goodsId"));
		int number = integer(p("number"));
		BigDecimal price = dec(p("price")), oldPrice = dec(p("oldPrice"));
		if (f == null || g == null || number < 1 || price == null || oldPrice == null)
			return fail();
		String tag = p("tag").isEmpty() ? g.get("Tag").split("，")[0] : p("tag");
		Map<String, String> row = cartRow(f.get("id"), g.get("id"), tag);
		if (row != null) {
			row.put("Quantity", String.valueOf(integer(row.get("Quantity")) + number));
			row.put("Price", money(price));
			row.put("OldPrice", money(oldPrice));
			return ok();
		}
		Map<String, String> c = new LinkedHashMap<>();
		c.put("UserId", f.get("id"));
		c.put("GoodsId", g.get("id"));
		c.put("Quantity", String.valueOf(number));
		c.put("Tag", tag);
		c.put("Price", money(price));
		c.put("OldPrice", money(oldPrice));
		c.put("CreateTime", now());
		db.insert("cart", c);
		return ok();
	}

	private Map<String, String> cartRow(String userId, String goodsId, String tag) {
		for (Map<String, String> c : db.where("cart", "UserId", userId))
			if (goodsId.equals(c.get("GoodsId")) && tag.equals(c.get("Tag")))
				return c;
		return null;
	}

	private Map<String, Object> shopCar() {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> c : newestFirst(db.where("cart", "UserId", p("userId")))) {
			Map<String, String> g = db.byId("goods", c.get("GoodsId"));
			if (g == null)
				continue;
			Map<String, String> v = goodsView(g);
			v.put("IdSelected", c.get("id"));
			v.put("Quantity", c.get("Quantity"));
			v.put("TagSelected", c.get("Tag"));
			v.put("PriceSelected", c.get("OldPrice"));
			v.put("PriceDiscountSelected", c.get("Price"));
			v.put("PriceAll1", g.get("PriceAll"));
			v.put("DeliveryCostText1", "满" + g.get("PriceAll") + "元包邮");
			v.put("DeliveryCostText2", "未满" + g.get("PriceAll") + "元，运费10元");
			rows.add(v);
		}
		return paged(rows, (String[]) null);
	}

	private Map<String, Object> deleteCar() {
		Map<String, String> c = db.byId("cart", p("carId"));
		if (c == null || !c.get("UserId").equals(p("userId")))
			return fail();
		db.delete("cart", c);
		return ok();
	}

	private Map<String, Object> pay() {
		Map<String, String> f = farmer(p("userId"));
		List<String> ids = split(p("ids")), nums = split(p("nums")), tags = split(p("tags")),
				prices = split(p("prices")), old = split(p("oldprice"));
		if (f == null || ids.isEmpty() || nums.size() < ids.size() || tags.size() < ids.size()
				|| prices.size() < ids.size())
			return fail();
		List<Map<String, String>> lines = new ArrayList<>();
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < ids.size(); i++) {
			Map<String, String> g = db.byId("goods", ids.get(i));
			int n = integer(nums.get(i));
			BigDecimal price = dec(prices.get(i));
			if (g == null || n < 1 || price == null)
				return fail();
			lines.add(line(g, n, tags.get(i), price, i < old.size() ? old.get(i) : prices.get(i)));
			sum = sum.add(price.multiply(BigDecimal.valueOf(n)));
		}
		BigDecimal total = p("totalPrice").isEmpty() ? sum : dec(p("totalPrice"));
		if (total == null || !order(f, lines, total, p("postType"), p("getType"), p("address")))
			return fail();
		for (int i = 0; i < ids.size(); i++) {
			Map<String, String> c = cartRow(f.get("id"), ids.get(i), tags.get(i));
			if (c != null)
				db.delete("cart", c);
		}
		return ok();
	}

	private Map<String, Object> submitOrder() {
		Map<String, String> f = farmer(p("userId")), g = db.byId("goods", p("goodsId"));
		int n = p("number").isEmpty() ? 1 : integer(p("number"));
		if (f == null || g == null || n < 1)
			return fail();
		List<String> tags = Arrays.asList(g.get("Tag").split("，")), prices = Arrays.asList(g.get("Price").split("，"));
		String tag = p("tag").isEmpty() ? tags.get(0) : p("tag");
		int at = Math.max(0, tags.indexOf(tag));
		BigDecimal old = dec(prices.get(Math.min(at, prices.size() - 1)));
		BigDecimal rate = dec(f.get("DiscountRate"));
		BigDecimal price = old.multiply(rate == null ? BigDecimal.ONE : rate);
		List<Map<String, String>> lines = Collections.singletonList(line(g, n, tag, price, money(old)));
		return order(f, lines, price.multiply(BigDecimal.valueOf(n)), p("post"), p("get"), p("address")) ? ok() : fail();
	}

	private static Map<String, String> line(Map<String, String> g, int n, String tag, BigDecimal price, String old) {
		Map<String, String> l = new LinkedHashMap<>();
		l.put("GoodsId", g.get("id"));
		l.put("Name", g.get("Name"));
		l.put("Pic", g.get("Pic"));
		l.put("PriceDiscount", money(price));
		l.put("OldPrice", old);
		l.put("Tag", tag);
		l.put("Quantity", String.valueOf(n));
		return l;
	}

	/** Stores an order with its lines; prepaid orders take the total from the balance (false if short). */
	private boolean order(Map<String, String> f, List<Map<String, String>> lines, BigDecimal total, String postType,
			String getType, String address) {
		if (PREPAID.equals(postType) && !charge(f, total))
			return false;
		Map<String, String> o = new LinkedHashMap<>();
		o.put("UserId", f.get("id"));
		o.put("Name", lines.get(0).get("Name") + (lines.size() > 1 ? " 等" + lines.size() + "件商品" : ""));
		o.put("State", "待发货");
		o.put("PriceTotal", money(total));
		o.put("Site", address);
		o.put("GetType", getType);
		o.put("PostType", postType);
		o.put("CreateTime", now());
		o = db.insert("order", o);
		o.put("Code", code("DD", o.get("id")));
		for (Map<String, String> l : lines) {
			l.put("OrderId", o.get("id"));
			db.insert("orderline", l);
			Map<String, String> g = db.byId("goods", l.get("GoodsId"));
			int n = integer(l.get("Quantity"));
			g.put("Store", String.valueOf(Math.max(0, integer(g.get("Store")) - n)));
			g.put("SalesVolume", String.valueOf(Math.max(0, integer(g.get("SalesVolume"))) + n));
		}
		return true;
	}

	/** Takes amount from the farmer's balance; false (and no change) when it is short. */
	private static boolean charge(Map<String, String> f, BigDecimal amount) {
		BigDecimal balance = dec(f.get("Balance"));
		if (balance == null || amount.signum() < 0 || balance.compareTo(amount) < 0)
			return false;
		f.put("Balance", money(balance.subtract(amount)));
		return true;
	}

	// ---------------------------------------------------------------- services

	private Map<String, Object> submitService() {
		Map<String, String> f = farmer(p("userId")), project = db.byId("serviceproject", p("id"));
		BigDecimal area = dec(p("plantArea")), amount = dec(p("money"));
		if (f == null || project == null || area == null || area.signum() <= 0 || amount == null
				|| !charge(f, amount))
			return fail();
		Map<String, String> type = db.byId("servicetype", project.get("TypeId"));
		Map<String, String> s = new LinkedHashMap<>();
		s.put("UserId", f.get("id"));
		s.put("ProjectId", project.get("id"));
		s.put("Name", project.get("Name"));
		s.put("ServiceName", project.get("Plant"));
		s.put("TypeName", type == null ? "" : type.get("Name"));
		s.put("Price", project.get("Price"));
		s.put("Area", p("plantArea"));
		s.put("Money", money(amount));
		s.put("State", "待服务");
		s.put("CreateTime", now());
		s = db.insert("serviceorder", s);
		s.put("Code", code("FW", s.get("id")));
		return ok();
	}

	// ---------------------------------------------------------------- board, circles, replies

	private Map<String, Object> board(String bType) {
		String search = p("search");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> b : newestFirst(db.rows("board"))) {
			if (!bType.isEmpty() && !bType.equals(b.get("BType")))
				continue;
			if (!search.isEmpty() && !b.get("Title").contains(search) && !b.get("Detail").contains(search))
				continue;
			rows.add(b);
		}
		return paged(rows, BOARD);
	}

	private Map<String, Object> publishBoard(String pic) {
		String user = p("userId");
		if (person(user) == null)
			return fail();
		String time = time();
		Map<String, String> b = new LinkedHashMap<>();
		b.put("UserId", user);
		b.put("Title", p("title"));
		b.put("Detail", p("content"));
		b.put("Nickname", nick(user));
		b.put("Contact", p("phone"));
		b.put("Pic", pic);
		b.put("BType", p("type").equals("出售") ? "出售" : "求购");
		b.put("PostTime", time);
		b.put("UpdateTime", time);
		b.put("ClickRate", "0");
		db.insert("board", b);
		return ok();
	}

	private Map<String, Object> friend() {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> c : db.rows("circle")) {
			Map<String, String> v = view(c, "id", "Name", "Profile", "Pic", "Creator");
			v.put("Topics", String.valueOf(db.where("post", "CircleId", c.get("id")).size()));
			rows.add(v);
		}
		return paged(rows, (String[]) null);
	}

	private Map<String, Object> publishPost() {
		String user = p("userId");
		Map<String, String> circle = p("classify").isEmpty() ? null : db.find("circle", "Name", p("classify"));
		if (person(user) == null || circle == null)
			return fail();
		Map<String, String> post = new LinkedHashMap<>();
		post.put("CircleId", circle.get("id"));
		post.put("UserId", user);
		post.put("Title", p("post_title"));
		post.put("Content", p("post_content"));
		post.put("Type", p("type").equals("求救") ? "求救" : "分享");
		post.put("NickName", nick(user));
		post.put("CreateTime", time());
		post.put("ClickRate", "0");
		db.insert("post", post);
		return ok();
	}

	/** Replies to a board message or a post, oldest first; viewing raises the parent's ClickRate. */
	private Map<String, Object> replies(String parentTable, String table, String parentId, String picKey,
			String nameKey) {
		Map<String, String> parent = db.byId(parentTable, parentId);
		if (parent == null)
			return data(ok(), new ArrayList<>());
		parent.put("ClickRate", String.valueOf(Math.max(0, integer(parent.get("ClickRate"))) + 1));
		List<Object> data = new ArrayList<>();
		for (Map<String, String> r : db.where(table, "ParentId", parentId)) {
			String user = r.get("UserId");
			Map<String, String> v = new LinkedHashMap<>();
			v.put("id", r.get("id"));
			v.put(picKey, avatar(user));
			v.put("Level", level(user));
			v.put(nameKey, nick(user));
			v.put("Time", r.get("Time"));
			v.put("Content", r.get("Content"));
			data.add(v);
		}
		return data(ok(), data);
	}

	private Map<String, Object> reply(String parentTable, String table) {
		String user = p("userId");
		if (person(user) == null || db.byId(parentTable, p("postId")) == null || p("content").isEmpty())
			return fail();
		Map<String, String> r = new LinkedHashMap<>();
		r.put("ParentId", p("postId"));
		r.put("UserId", user);
		r.put("Time", time());
		r.put("Content", p("content"));
		db.insert(table, r);
		return ok();
	}

	// ---------------------------------------------------------------- insurance, loan, policy

	private Map<String, Object> texts(String... keys) {
		Map<String, Object> r = ok();
		for (String k : keys) {
			Map<String, String> t = db.find("text", "Key", k);
			r.put(k, t == null ? "" : t.get("Value"));
		}
		return r;
	}

	private Map<String, Object> protect() {
		Map<String, String> f = farmer(p("userId"));
		if (f == null)
			return fail();
		Map<String, String> i = new LinkedHashMap<>();
		i.put("UserId", f.get("id"));
		i.put("Age", p("age"));
		i.put("InsuranceType", p("type"));
		i.put("InsuranceTime", p("time"));
		i.put("Premium", p("fei"));
		i.put("Coverage", p("content"));
		i.put("Name", p("name"));
		i.put("Phone", p("phone"));
		i.put("IdCard", p("idCard"));
		i.put("State", PENDING);
		i.put("CreateTime", now());
		i = db.insert("insurance", i);
		i.put("OrderCode", code("BX", i.get("id")));
		return ok();
	}

	private Map<String, Object> applyLoan() {
		Map<String, String> f = farmer(p("userId"));
		BigDecimal amount = dec(p("money"));
		if (f == null || amount == null || amount.signum() <= 0)
			return fail();
		Map<String, String> l = new LinkedHashMap<>();
		l.put("UserId", f.get("id"));
		l.put("Money", money(amount));
		l.put("Time", p("time"));
		l.put("Name", p("name"));
		l.put("Phone", p("phone"));
		l.put("IdCard", p("idCard"));
		l.put("State", PENDING);
		l.put("CreateTime", now());
		db.insert("loanapp", l);
		return ok();
	}

	private Map<String, Object> policyType() {
		List<Object> rows = new ArrayList<>();
		for (Map<String, String> g : db.rows("policygroup")) {
			Map<String, Object> group = new LinkedHashMap<>(view(g, "id", "Name"));
			List<Object> children = new ArrayList<>();
			for (Map<String, String> c : db.where("policycat", "GroupId", g.get("id")))
				children.add(view(c, "id", "Name"));
			group.put("children", children);
			rows.add(group);
		}
		Map<String, Object> r = ok();
		r.put("rows", rows);
		return r;
	}

	private Map<String, Object> policy() {
		Map<String, String> a = db.byId("policy", p("id"));
		return a == null ? fail() : data(ok(), view(a, "Title", "UpdateTime", "Name", "Detail", "Pic", "PicName"));
	}

	// ---------------------------------------------------------------- people

	private Map<String, String> farmer(String id) {
		return db.byId("farmer", id);
	}

	private Map<String, String> consultant(String id) {
		return db.byId("consultant", id);
	}

	/** A farmer or a consultant (expert/technician) account, or null. */
	private Map<String, String> person(String id) {
		Map<String, String> f = farmer(id);
		return f != null ? f : consultant(id);
	}

	private String nick(String id) {
		Map<String, String> f = farmer(id), c = consultant(id);
		if (f != null)
			return f.get("NickName").isEmpty() ? f.get("RealName") : f.get("NickName");
		return c != null ? c.get("Name") : "";
	}

	private String avatar(String id) {
		Map<String, String> f = farmer(id), c = consultant(id);
		return f != null ? f.get("Pic") : c != null ? c.get("Photo") : "";
	}

	private String level(String id) {
		Map<String, String> f = farmer(id);
		return f != null ? f.get("Level") : "";
	}

	// ---------------------------------------------------------------- replies and helpers

	private String p(String key) {
		String v = in.get(key);
		return v == null ? "" : v.trim();
	}

	private static Map<String, Object> result(String result) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", result);
		return r;
	}

	private static Map<String, Object> ok() {
		return result("success");
	}

	/** Failure; it carries an empty page too, as paged screens read total before result. */
	static Map<String, Object> fail() {
		Map<String, Object> r = result("fail");
		r.put("total", "0");
		r.put("data", new ArrayList<>());
		return r;
	}

	private static Map<String, Object> data(Map<String, Object> r, Object rows) {
		r.put("data", rows instanceof List ? rows : Collections.singletonList(rows));
		return r;
	}

	private static Map<String, Object> list(List<Map<String, String>> rows, String... keys) {
		List<Object> data = new ArrayList<>();
		for (Map<String, String> row : rows)
			data.add(view(row, keys));
		return data(ok(), data);
	}

	/** Page pageNum (10 rows) of rows with their total; a search is always page 1. keys null = whole rows. */
	private Map<String, Object> paged(List<Map<String, String>> rows, String... keys) {
		int page = in.containsKey("search") ? 1 : Math.max(1, integer(p("pageNum")));
		List<Object> data = new ArrayList<>();
		for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++)
			data.add(keys == null ? rows.get(i) : view(rows.get(i), keys));
		Map<String, Object> r = ok();
		r.put("total", String.valueOf(rows.size()));
		r.put("data", data);
		return r;
	}

	private static Map<String, String> view(Map<String, String> row, String... keys) {
		Map<String, String> v = new LinkedHashMap<>();
		for (String k : keys)
			v.put(k, row.getOrDefault(k, ""));
		return v;
	}

	private static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
		List<Map<String, String>> out = new ArrayList<>(rows);
		out.sort(Comparator.comparingLong((Map<String, String> r) -> Long.parseLong(r.get("id"))).reversed());
		return out;
	}

	/** Stores the uploaded file under a new unique name (keeping its extension) and returns that name. */
	private String store(String defaultExt) {
		String ext = defaultExt, name = upload.fileName == null ? "" : upload.fileName;
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && name.length() - dot <= 6 && name.substring(dot + 1).matches("[A-Za-z0-9]+"))
			ext = name.substring(dot).toLowerCase(Locale.ROOT);
		String stored = "up" + System.currentTimeMillis() + "_" + uploadCount.incrementAndGet() + ext;
		try {
			Files.createDirectories(uploads);
			Files.write(uploads.resolve(stored), upload.fileData);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return stored;
	}

	private String time() {
		return p("time").isEmpty() ? now() : p("time");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String code(String prefix, String id) {
		return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d",
				Long.parseLong(id) % 10000);
	}

	private static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		if (!list.isEmpty())
			for (String s : list.split(","))
				out.add(s.trim());
		return out;
	}

	private static int integer(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static BigDecimal dec(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String money(BigDecimal d) {
		return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
