/*
 * Drives the consultation chat end to end in the hosted app. An expert finds the farmers who wrote
 * and opens a chat with one of them. A farmer opens the chat from the consultants list, sends
 * text, a camera picture and recorded voice, and reopens or recreates the screen. Every check
 * reads the rows straight from the talk list, where the left or right image view carries the
 * message content as its tag, so the helpers treat text and files alike. Sent texts carry
 * System.nanoTime() so they never equal earlier rows, and a full poll period passes before
 * duplicates are counted.
 */
package com.braremex.plantprotection;

import static com.braremex.plantprotection.ConsultationTest.consult;
import static com.braremex.plantprotection.ConsultationTest.names;
import static com.braremex.plantprotection.ConsultationTest.rows;
import static com.braremex.plantprotection.ConsultationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.ChartActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The expert's clients and the chat: history, text, picture and voice messages. */
@RunWith(HostRunner.class)
public class ChatTest {
	/** The seeded conversation between zhangsan (101) and 王建国 (1001), oldest first. */
	private static final List<String> HISTORY = Arrays.asList("王老师您好，我家水稻叶片有褐色斑点，请帮忙看看。", "chat_1.png",
			"从照片看是稻瘟病，建议用稻瘟灵乳油每亩100毫升兑水喷雾。", "好的，谢谢王老师！");

	/** zhangsan's chat with 王建国, opened from the consultants list, once its history shows. */
	private static ChartActivity chat() {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		ListView list = (ListView) experts.findViewById(R.id.experts_list);
		// The tap below looks the name up with an assertion, so the first page must be drawn
		// first.
		Host.until("the first page", () -> names(list).size() == 10);
		tap(list, R.id.experts_name, "王建国");
		ChartActivity chat = Host.follow(ChartActivity.class);
		// The history arrives from the server after the screen opens, so the chat is returned only
		// once all four seeded contents show; later rows may follow them.
		Host.until("the history", () -> contents(chat, false).containsAll(HISTORY));
		return chat;
	}

	/** Each chat row as "time content" (content: the text, or the file of a picture or voice message). */
	private static List<String> messages(ChartActivity chat) {
		List<String> messages = new ArrayList<String>();
		ViewGroup talk = (ViewGroup) chat.findViewById(R.id.talklist);
		for (int i = 0; i < talk.getChildCount(); i++) {
			View row = talk.getChildAt(i);
			// A row belongs to the other party when it has the left image view; otherwise its
			// content sits in the right one. The tag is read rather than the shown text, so a
			// picture or voice row yields its file name.
			boolean left = row.findViewById(R.id.chatleftimage) != null;
			View content = row.findViewById(left ? R.id.chatleftimage : R.id.chatrightimage);
			TextView time = (TextView) row.findViewById(left ? R.id.sendtime_chat_left : R.id.sendtime_chat_right);
			// The time is included so that two equal texts sent at different times stay apart, and
			// assertEachOnce flags only a row drawn twice.
			messages.add(time.getText() + " " + content.getTag());
		}
		return messages;
	}

	/** The rows' contents, or only those of the left (the other party's) rows. */
	private static List<String> contents(ChartActivity chat, boolean leftOnly) {
		List<String> contents = new ArrayList<String>();
		ViewGroup talk = (ViewGroup) chat.findViewById(R.id.talklist);
		for (int i = 0; i < talk.getChildCount(); i++) {
			View left = talk.getChildAt(i).findViewById(R.id.chatleftimage);
			// With leftOnly false every row counts. With it true, rows without the left view are
			// skipped: the seeded history gives four contents, and only the third, the expert's
			// answer, is on the left.
			if (left != null || !leftOnly) {
				contents.add((String) (left != null ? left : talk.getChildAt(i).findViewById(R.id.chatrightimage))
						.getTag());
			}
		}
		return contents;
	}

	/** Lets the chat's 5 s poll run again. */
	private static void nextPoll() {
		// Wall-clock wait 0.5 s longer than the 5 s poll period, so at least one poll reply can
		// land before the caller counts rows.
		long end = System.currentTimeMillis() + 5500;
		Host.until("the next poll", () -> System.currentTimeMillis() > end);
	}

	private static void assertEachOnce(ChartActivity chat) {
		List<String> messages = messages(chat);
		// The set drops repeats but keeps order, so the sizes differ exactly when a row repeats:
		// [a, b, a] gives 2 against 3. The list itself is the failure message.
		assertEquals(messages.toString(), new LinkedHashSet<String>(messages).size(), messages.size());
	}

	/** The one new content the chat shows since before. */
	private static String added(ChartActivity chat, List<String> before) {
		// removeAll drops every occurrence of each earlier content, so a new row equal to an old
		// one would vanish from the difference; the count only reaches 1 for a distinct content.
		List<String> now = new ArrayList<String>(contents(chat, false));
		now.removeAll(before);
		// Zero means nothing arrived; two means a row was drawn twice or another message came in.
		assertEquals(now.toString(), 1, now.size());
		return now.get(0);
	}

	@Test
	public void expertListsTheFarmersWhoWroteAndSearchesThem() {
		// The expert account's consultation tile opens the clients screen rather than the
		// consultants list.
		TechnologyActivity clients = consult(Host.EXPERT, TechnologyActivity.class);
		ListView list = (ListView) clients.findViewById(R.id.jishulist);
		Host.until("the clients", () -> rows(list, R.id.experts_type).containsAll(Arrays.asList("zhangsan", "lisi")));

		// Typing filters the list at once, with no wait: only the matching farmer stays.
		Host.type(clients, R.id.searchtitle, "zhang");
		assertTrue(rows(list, R.id.experts_type).contains("zhangsan"));
		assertFalse(rows(list, R.id.experts_type).contains("lisi"));
		tap(list, R.id.experts_type, "zhangsan");
		Intent chat = Host.started();
		assertEquals(ChartActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(101, chat.getIntExtra("id", 0));
		assertEquals("13800000001", chat.getStringExtra("phone"));
	}

	@Test
	public void chatShowsTheHistoryOnceAndSendsText() {
		ChartActivity chat = chat();
		// The four seeded contents must be the first rows, in order; anything after them is not
		// checked here.
		assertEquals(HISTORY, contents(chat, false).subList(0, 4));
		// The expert's answer is the first left row, so placement follows the sender.
		assertEquals(Collections.singletonList(HISTORY.get(2)), contents(chat, true).subList(0, 1));
		// After a full poll the history must still show once each rather than being appended
		// again.
		nextPoll();
		assertEachOnce(chat);

		// Sending with an empty field only toasts and adds nothing.
		Host.click(chat, R.id.submit_reply);
		assertEquals("请输入消息内容", Host.toast());
		List<String> before = contents(chat, false);
		String text = "王老师，稻飞虱怎么防治？" + System.nanoTime();
		Host.type(chat, R.id.reply, text);
		Host.click(chat, R.id.submit_reply);
		Host.until("the sent text", () -> contents(chat, false).contains(text));
		// The field is cleared after sending, and the text is the only new row; a further poll
		// must not draw it twice.
		assertEquals("", Host.text(chat, R.id.reply));
		assertEquals(text, added(chat, before));
		nextPoll();
		assertEachOnce(chat);
		Host.click(chat, R.id.fore);
	}

	@Test
	public void pictureTakenInPhotoSelectIsUploadedAndShown() throws Exception {
		ChartActivity chat = chat();
		List<String> before = contents(chat, false);

		Host.click(chat, R.id.carme);
		Photo_SelectActivity select = Host.follow(Photo_SelectActivity.class);
		Host.click(select, R.id.take_photo);
		Intent camera = Host.started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera only records the intent here, so the test writes a picture to the file the
		// picker asked for and then hands the picker the camera's OK result.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(Paths.get("stubs/server/files/chat_1.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		// The picker finishes with RESULT_OK and returns the photo's absolute path under
		// picturePath.
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(photo.getAbsolutePath(), shadowOf(select).getResultIntent().getStringExtra("picturePath"));

		// That result reaches the chat as the reply to the picker intent it started; the chat
		// uploads the file and toasts on success.
		shadowOf(chat).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		Host.untilToast("发送成功!");
		Host.until("the picture", () -> contents(chat, false).size() > before.size());
		// The new row's tag ends in .jpg even though the copied file is a PNG.
		assertTrue(added(chat, before).endsWith(".jpg"));
		Host.click(chat, R.id.fore);
	}

	@Test
	public void recordedVoiceIsUploadedAndShown() throws Exception {
		ChartActivity chat = chat();
		List<String> before = contents(chat, false);
		// Recorder panel: the sound button shows it and sending hides it again.
		View recorder = chat.findViewById(R.id.layout);

		Host.click(chat, R.id.sound);
		assertEquals(View.VISIBLE, recorder.getVisibility());
		// A stop before any recording must be harmless.
		Host.click(chat, R.id.stop); // nothing is recording yet
		Host.click(chat, R.id.start);
		assertEquals("正在录音", Host.toast());
		// The host's recorder writes no sound: this is what it would have recorded.
		File sound = new File(Environment.getExternalStorageDirectory(), "plant/sound/sound.3gp");
		sound.getParentFile().mkdirs();
		// Written between start and stop at the path the chat records to, so submit finds a file
		// to upload.
		Files.write(sound.toPath(), "#!AMR\n recorded voice".getBytes(StandardCharsets.US_ASCII));
		Host.click(chat, R.id.stop);
		assertEquals("录音停止", Host.toast());
		Host.click(chat, R.id.stop); // pressed twice
		Host.click(chat, R.id.submit);

		Host.untilToast("发送成功!");
		assertEquals(View.GONE, recorder.getVisibility());
		Host.until("the voice message", () -> contents(chat, false).size() > before.size());
		String first = added(chat, before);
		assertTrue(first.endsWith(".3gp"));

		// After a second voice message the first one still plays its own sound.
		List<String> before2 = contents(chat, false);
		Host.click(chat, R.id.sound);
		Host.click(chat, R.id.start);
		Host.click(chat, R.id.stop);
		Host.click(chat, R.id.submit);
		Host.untilToast("发送成功!");
		Host.until("the second voice message", () -> contents(chat, false).size() > before2.size());
		List<DataSource> played = new ArrayList<DataSource>();
		// Every data source handed to a MediaPlayer is recorded rather than played, so the test
		// sees which file a tap opens.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
		((ViewGroup) chat.findViewById(R.id.talklist)).findViewWithTag(first).performClick();
		// Exactly one source must be opened: the first message's own file name under the local
		// sound directory, not the second message's.
		assertEquals(Collections.singletonList(DataSource.toDataSource("/mnt/sdcard/plant/sound/" + first)), played);
		Host.click(chat, R.id.fore);
	}

	@Test
	public void reopenedChatShowsTheCachedHistoryOnceEvenWithAnEqualsSign() throws Exception {
		ChartActivity chat = chat();
		// The equals sign matters because the cached history is split on "=" when it is read back.
		String text = "每亩用量=100毫升？" + System.nanoTime();
		Host.type(chat, R.id.reply, text);
		Host.click(chat, R.id.submit_reply);
		Host.until("the sent text", () -> contents(chat, false).contains(text));
		// The text must be readable from the preferences before the chat is closed, so the
		// reopened chat can show it from the cache.
		Host.until("the history cached with it", () -> cached().contains(text));
		Host.click(chat, R.id.fore);

		// A copy of the same intent addresses the same consultant.
		ChartActivity again = Host.open(ChartActivity.class, new Intent(chat.getIntent()));
		Host.until("the history", () -> contents(again, false).contains(text));
		nextPoll();
		assertEachOnce(again);
		// The text arrives both from the cache and from the poll, yet it must show exactly once.
		assertEquals(1, Collections.frequency(contents(again, false), text));
		Host.click(again, R.id.fore);
	}

	/** A chat destroyed by the system (here: rotated) polls no more. */
	@Test
	public void destroyedChatStopsPolling() {
		ChartActivity chat = chat();
		// recreate destroys the old instance the way a rotation does.
		chat.recreate();
		Host.until("the old screen destroyed", chat::isDestroyed);
		// A second screen for the same chat sends a text that only a still-running poll could
		// bring into the old screen.
		ChartActivity again = Host.open(ChartActivity.class, new Intent(chat.getIntent()));
		String text = "旋转以后" + System.nanoTime();
		Host.type(again, R.id.reply, text);
		Host.click(again, R.id.submit_reply);
		Host.until("the sent text", () -> contents(again, false).contains(text));
		nextPoll();
		// After a full poll period the destroyed screen has not gained the text, so its poll has
		// stopped.
		assertFalse(contents(chat, false).contains(text));
		Host.click(again, R.id.fore);
	}

	/** The contents of the chat history the app keeps for the next visit, read back as the chat screen reads it. */
	private static List<String> cached() {
		List<String> contents = new ArrayList<String>();
		// The stored value is several server replies joined by "=". Each piece is parsed as a JSON
		// object whose data array holds messages, and their Content fields are collected.
		for (String reply : Host.prefs().getString("historyChat", "").split("=")) {
			try {
				// A piece that is not such an object, or has no data array, throws and is skipped,
				// so only well-formed replies contribute.
				JSONArray data = new JSONObject(reply).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					contents.add(data.getJSONObject(i).getString("Content"));
				}
			} catch (Exception e) {
				// a piece that is no reply: the chat screen skips it too
			}
		}
		return contents;
	}
}
