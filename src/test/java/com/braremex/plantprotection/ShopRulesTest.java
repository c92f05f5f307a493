/*
 * Drives the shop screens under HostRunner, using ShopTest's static helpers to log in, open a
 * goods detail, pick from choice dialogs and type passwords, and asserts on toasts, shown texts
 * and started intents. Each test builds its own screens after a login. The prepaid tests read the
 * stored balance before paying and compare it afterwards. The failing-payment test stops
 * PlantServer and restarts it in a finally, so the tests after it still find a server. The stock
 * test writes an over-stock cart row straight to the server and deletes it the same way at the
 * end.
 */
package com.braremex.plantprotection;

import static com.braremex.plantprotection.ShopTest.cartRow;
import static com.braremex.plantprotection.ShopTest.choose;
import static com.braremex.plantprotection.ShopTest.detail;
import static com.braremex.plantprotection.ShopTest.indexOf;
import static com.braremex.plantprotection.ShopTest.password;
import static com.braremex.plantprotection.ShopTest.tapInCartRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braremex.plantprotection.dto.ShoppingCarDTO;
import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.PayActivity;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plantserver.PlantServer;

/**
 * The rules the shop screens rest on: the VIP price, the stock limit (and a spec before buying), the payment password and
 * the balance for prepaid orders.
 */
@RunWith(HostRunner.class)
public class ShopRulesTest {

	/** The texts (price, list price) of the shop row of this goods; a hidden one is null. */
	private static String[] shopRow(ShopActivity shop, String name) {
		// The shop loads its goods asynchronously, so this waits until the name is listed; before
		// that, indexOf gives -1.
		Host.until("the shop's goods", () -> indexOf(shop, R.id.shop_list, name) >= 0);
		ListView list = (ListView) shop.findViewById(R.id.shop_list);
		// Adapter position is the data index + 1 because position 0 is the header; getView with a
		// null convertView builds a fresh row whose texts can be read.
		View row = list.getAdapter().getView(indexOf(shop, R.id.shop_list, name) + 1, null, list);
		return new String[] { shown(row.findViewById(R.id.goods_price)), shown(row.findViewById(R.id.goods_fore_price)) };
	}

	private static String shown(View view) {
		// Gives null for any view that is not VISIBLE (GONE or INVISIBLE), so a hidden price can
		// be told from an empty one; the cast assumes both price views are TextViews.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void vipSeesTheDiscountedPriceOthersTheListPrice() {
		ShopActivity shop = ShopTest.shop(Host.VIP);
		// For the VIP the current price 9.00 is 90% of the list price 10, shown with two decimals,
		// while the list price keeps its seeded form.
		assertEquals(Arrays.asList("现价:￥9.00", "原价:￥10"), Arrays.asList(shopRow(shop, "阿维菌素乳油")));
		GoodsItemActivity item = detail(shop, "阿维菌素乳油");
		assertEquals("现价:￥9.00", shown(item.findViewById(R.id.goods_price)));
		assertEquals("原价:￥10", shown(item.findViewById(R.id.goods_fore_price)));

		ShopActivity plainShop = ShopTest.shop(Host.PLAIN);
		// The plain user's row hides the price view (null) and shows the list price in the
		// fore-price view under 价格.
		assertEquals(Arrays.asList(null, "价格:￥10"), Arrays.asList(shopRow(plainShop, "阿维菌素乳油")));
		GoodsItemActivity plain = detail(plainShop, "阿维菌素乳油");
		// On the detail the two views swap roles: the list price moves into goods_price and
		// goods_fore_price is hidden.
		assertEquals("价格:￥10", shown(plain.findViewById(R.id.goods_price)));
		assertNull(shown(plain.findViewById(R.id.goods_fore_price)));
		// Spec choice 1 is 500ml in the seeded list, so the shown price becomes that spec's list
		// price, 42.
		Host.click(plain, R.id.tag);
		choose(1);
		assertEquals("价格:￥42", shown(plain.findViewById(R.id.goods_price)));

		// specs past the last price (one price for all) take the last price
		GoodsItemActivity onePrice = Host.open(GoodsItemActivity.class, new Intent().putExtra("forePrice", "85").putExtra("tag", "16L，20L"));
		// Opened with only forePrice 85 for the two specs "16L，20L"; the wait lets the load dialog
		// close before the spec dialog is used.
		ShopTest.waitDialogs();
		Host.click(onePrice, R.id.tag);
		choose(1);
		assertEquals("20L", Host.text(onePrice, R.id.tag));
		// 20L is spec index 1 but only one price exists, so 85 is kept.
		assertEquals("价格:￥85", shown(onePrice.findViewById(R.id.goods_price)));
	}

	@Test
	public void nothingIsBoughtWithoutASpecOrPastTheStock() {
		GoodsItemActivity item = detail(Host.PLAIN, "手动喷雾器");
		// Before a spec is chosen, both the cart and the buy button give the same toast, no screen
		// starts and the detail stays open.
		Host.click(item, R.id.goods_car);
		assertEquals("请选择商品规格", Host.toast());
		Host.click(item, R.id.goods_submit);
		assertEquals("请选择商品规格", Host.toast());
		assertNull(Host.started());
		assertFalse(item.isFinishing());

		// The stock comes from the "store" extra the shop passed. The loop adds tens while the
		// next ten still fits: with num 1 and store 25 it goes 11, 21, and stops because 31 > 25.
		int store = Integer.parseInt(item.getIntent().getStringExtra("store"));
		while (Integer.parseInt(Host.text(item, R.id.num)) + 10 <= store) {
			Host.click(item, R.id.addTen);
		}
		int num = Integer.parseInt(Host.text(item, R.id.num));
		// One more +10 would pass the stock, so it is refused and num keeps the value read just
		// before.
		Host.click(item, R.id.addTen);
		assertEquals("库存不足", Host.toast());
		assertEquals(num + "", Host.text(item, R.id.num));
		// Single steps then reach the stock exactly.
		while (Integer.parseInt(Host.text(item, R.id.num)) < store) {
			Host.click(item, R.id.add);
		}
		// Counting toasts proves that the + at the stock shows a new toast, rather than leaving an
		// earlier 库存不足 toast as the latest one.
		int toasts = ShadowToast.shownToastCount();
		Host.click(item, R.id.add);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("库存不足", Host.toast());
		assertEquals(store + "", Host.text(item, R.id.num));

		// a cart row over the stock: + is refused, and so is 结算 with it selected
		ShopTest.putInCart(10, "16L", "85.00", store + 1);
		// The row of store + 1 was written straight to the server, past the detail's checks, so
		// only the cart's own checks can refuse it; R.id.last opens the cart.
		Host.click(item, R.id.last);
		ShoppingCarActivity cart = Host.follow(ShoppingCarActivity.class);
		Host.until("the cart rows", () -> cartRow(cart, "手动喷雾器", "16L") != null);
		ShoppingCarDTO row = cartRow(cart, "手动喷雾器", "16L");
		// The quantity is read from the same DTO instance the adapter holds, so the refused + can
		// be checked on it.
		String quantity = row.getQuantity();
		tapInCartRow(cart, row, R.id.add);
		assertEquals("库存不足", Host.toast());
		assertEquals(quantity, row.getQuantity());
		// With the over-stock row selected, 结算 names the goods in its toast and starts no
		// checkout.
		tapInCartRow(cart, row, R.id.radio);
		Host.click(cart, R.id.submit);
		assertEquals("手动喷雾器库存量不足", Host.toast());
		assertNull(Host.started());
		// Removes the over-stock row on the server, as the user whose id is stored in the prefs,
		// so later carts do not hold it.
		assertTrue(NetworkService.getPostResult("Admin", new ArrayList<NameValuePair>(Arrays.asList(
				new BasicNameValuePair("action", "deleteCar"), new BasicNameValuePair("carId", row.getId()),
				new BasicNameValuePair("userId", Host.prefs().getInt(EntitySp.USERID, 0) + "")))).contains("success"));
	}

	/** The checkout screen as the cart opens it, for one line of this total. */
	private static PayActivity checkout(String total) {
		// The extras of a one-line checkout: goods 10, spec 16L, quantity 1, with the total also
		// used as price and old price, plus a mail threshold of 100 and its two texts.
		Intent intent = new Intent();
		intent.putExtra("total", total);
		intent.putExtra("ids", "10");
		intent.putExtra("nums", "1");
		intent.putExtra("tags", "16L");
		intent.putExtra("prices", total);
		intent.putExtra("oldprice", total);
		intent.putExtra("Mailprice", "100");
		intent.putExtra("Mailtext", "满100元包邮");
		intent.putExtra("Nomailtext", "未满100元，运费10元");
		PayActivity pay = Host.open(PayActivity.class, intent);
		// Waits for the screen's load dialog to close, so that the latest-dialog lookups in the
		// tests find the screen's own choice dialogs.
		ShopTest.waitDialogs();
		return pay;
	}

	@Test
	public void prepaidPaymentAsksTheLoginPassword() {
		GoodsItemActivity item = detail(Host.PLAIN, "手动喷雾器");
		// Payment choice 1 is prepaid and asks for the login password; a wrong one shows 密码不正确 and
		// leaves the choice empty.
		Host.click(item, R.id.zhifu);
		choose(1);
		password("654321");
		assertEquals("密码不正确", Host.toast());
		assertEquals("", Host.text(item, R.id.zhifu));
		Host.click(item, R.id.zhifu);
		choose(1);
		password(Host.PASSWORD);
		assertEquals("预付款支付", Host.text(item, R.id.zhifu));
		Host.click(item, R.id.zhifu);
		// Choice 0 returns to 货到付款 without a new password dialog, so the latest dialog is still
		// the closed password dialog.
		choose(0);
		assertEquals("货到付款", Host.text(item, R.id.zhifu));
		assertFalse("no password for cash on delivery", ShadowDialog.getLatestDialog().isShowing());

		// The checkout screen keeps the same rule, and with no payment set, submit is refused
		// before any order is made.
		PayActivity pay = checkout("85.00");
		// A pick-up type is chosen first, so submit fails on the payment and not on the earlier
		// pick-up check.
		Host.click(pay, R.id.pay_quhuo);
		choose(1);
		Host.click(pay, R.id.pay_zhifu);
		choose(1);
		password("654321");
		assertEquals("密码不正确", Host.toast());
		assertEquals("", Host.text(pay, R.id.pay_zhifu));
		Host.click(pay, R.id.submit);
		assertEquals("请选择支付方式", Host.toast());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void prepaidPaymentNeedsTheBalance() {
		Host.login(Host.PLAIN, Host.PASSWORD);
		String balance = Host.prefs().getString(EntitySp.BALANCE, "");
		// The total is one cent over the stored balance, formatted with two decimals: a balance of
		// "100.00" gives "100.01".
		PayActivity pay = checkout(ShopTest.money(Double.parseDouble(balance) + 0.01));
		Host.click(pay, R.id.pay_quhuo);
		choose(1);
		Host.click(pay, R.id.pay_zhifu);
		choose(1);
		password(Host.PASSWORD);
		Host.click(pay, R.id.submit);
		assertEquals("余额不足,请充值", Host.toast());
		// The refusal happens before any charge: the stored balance string is unchanged, the
		// password dialog is closed and the screen stays open.
		assertEquals(balance, Host.prefs().getString(EntitySp.BALANCE, ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void prepaidPaymentThatFailsKeepsTheBalance() {
		Host.login(Host.PLAIN, Host.PASSWORD);
		String balance = Host.prefs().getString(EntitySp.BALANCE, "");
		PayActivity pay = checkout("85.00");
		Host.click(pay, R.id.pay_quhuo);
		choose(1);
		Host.click(pay, R.id.pay_zhifu);
		choose(1);
		password(Host.PASSWORD);
		// With the server stopped, the pay request times out. The finally restarts the server even
		// if the toast never comes.
		PlantServer.stop();
		try {
			Host.click(pay, R.id.submit);
			Host.untilToast("网络连接超时");
		} finally {
			Host.server();
		}
		// A failed payment must leave the stored balance exactly as it was read before paying.
		assertEquals(balance, Host.prefs().getString(EntitySp.BALANCE, ""));
		assertFalse(pay.isFinishing());
	}
}
