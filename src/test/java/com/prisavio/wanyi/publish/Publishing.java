package com.prisavio.wanyi.publish;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prisavio.wanyi.AppTestBase;
import com.prisavio.wanyi.MainActivity;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.activity.PublishActivity;
import com.prisavio.wanyi.photo.util.Bimp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** What the publish tests share: opening the publish screen as the app does, photos, lists. */
abstract class Publishing extends AppTestBase {

	@Before
	public void noDraftAndACard() {
		Bimp.tempSelectBitmap.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens the publish screen: leisure (0) from the main screen, sale (1) or want (2) from goods. */
	static ActivityController<PublishActivity> open(int isFrom) throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		Activity from = main;
		if (isFrom == PublishActivity.LEISURE) {
			click(main, R.id.time_publish);
		} else {
			click(main, R.id.ll_goods);
			from = follow(waitForNext(main));
			click(from, R.id.things_publish);
			click(from, isFrom == PublishActivity.SALE ? R.id.btn_main_sale : R.id.btn_main_buy);
		}
		return Robolectric.buildActivity(PublishActivity.class, waitForNext(from)).setup();
	}

	/** Taps the type at this position in the picker the type row opens; back on the publish screen. */
	static void pickType(ActivityController<PublishActivity> publish, int position) throws Exception {
		publish.get().findViewById(R.id.rl_type).performClick();
		Activity picker = follow(waitForNext(publish.get()));
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.gv_type);
		grid.getAdapter().getView(position, null, grid).performClick();
		assertTrue(picker.isFinishing());
		publish.pause().resume();
	}

	/** Taps the picture cell at this position; for the add cell, then the pop-up's button. */
	static void tapCell(PublishActivity publish, int position, int button) {
		AdapterView<?> grid = (AdapterView<?>) publish.findViewById(R.id.gv_picture);
		grid.performItemClick(null, position, position);
		if (button != 0) {
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(button).performClick();
		}
	}

	/** Takes a photo with the camera app, which answers with this result. */
	static void takePhoto(ActivityController<PublishActivity> publish, int result) throws Exception {
		tapCell(publish.get(), Bimp.tempSelectBitmap.size(), R.id.item_popupwindows_camera);
		Intent camera = waitForNext(publish.get());
		assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()), 0xff00ff00);
		publish.pause();
		shadowOf(publish.get()).receiveResult(camera, result, null);
		publish.resume();
	}

	/** A real picture file of one colour. */
	static String picture(File file, int colour) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** Types the text at the cursor, as the keyboard does. */
	static void write(Activity activity, String text) {
		EditText content = (EditText) activity.findViewById(R.id.et_content);
		content.getText().insert(Math.max(0, content.getSelectionStart()), text);
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits for the list of this screen to show a row with this text, and returns the row. */
	static View waitForRow(Activity screen, int listId, String content) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		View[] found = new View[1];
		waitUntil(() -> {
			ListAdapter adapter = (ListAdapter) list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				TextView text = (TextView) row.findViewById(R.id.tv_content);
				if (text != null && text.getText().toString().contains(content)) {
					found[0] = row;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
