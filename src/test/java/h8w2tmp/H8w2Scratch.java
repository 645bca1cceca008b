package h8w2tmp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H8w2Scratch {
	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}
	void run(String name, Intent intent) {
		try {
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View root = a.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			StringBuilder sb = new StringBuilder();
			texts(root, sb);
			System.out.println("=== " + name + (a.isFinishing() ? " FINISHING" : "") + sb);
			Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream o = new FileOutputStream("/tmp/h8w2-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		} catch (Throwable t) {
			System.out.println("=== " + name + " CRASH");
			t.printStackTrace(System.out);
		}
	}
	Intent i(String cls) throws Exception { return new Intent(RuntimeEnvironment.getApplication(), Class.forName(cls)); }

	@Test
	public void all() throws Exception {
		String only = System.getProperty("only", "");
		api.model.Event spot = new api.model.Event();
		spot.id = "s1"; spot.title = "Castle gate"; spot.summary = "An old gate";
		spot.geolocation = new api.model.GeoLocation(); spot.geolocation.latitude = "34.3"; spot.geolocation.longitude = "132.5";
		if (only.isEmpty() || only.contains("select")) run("select", i("com.quatefen.open.seltato.SeltatoSelectCalendarActivity"));
		com.quatefen.open.seltato.StampUtils.setStampResult(new com.quatefen.open.seltato.SeltatoListAdapter.ListItem(spot, true));
		if (only.isEmpty() || only.contains("detail")) run("detail", i("com.quatefen.open.seltato.SeltatoSpotDetailActivity"));
		com.quatefen.open.seltato.StampUtils.setStampInfo(new com.quatefen.open.seltato.StampUtils.StampInfo("5/3 Shrine", "Castle gate", null, null));
		if (only.isEmpty() || only.contains("comment")) run("comment", i("com.quatefen.open.seltato.SeltatoSpotCommentActivity"));
		if (only.isEmpty() || only.contains("stump")) run("stump", i("com.quatefen.open.seltato.SeltatoStumpActivity"));
		if (only.isEmpty() || only.contains("kobe")) run("kobe", i("com.quatefen.open.kobe.KobeSearchActivity"));
		if (only.isEmpty() || only.contains("pflist")) run("pflist", i("com.quatefen.open.platform.search.PFSearchListActivity"));
		Intent d = i("com.quatefen.open.platform.search.PFSearchDetailActivity");
		d.putExtra("type", "eventCalendar"); d.putExtra("data", new com.quatefen.open.platform.search.define.SearchEventCalendar());
		if (only.isEmpty() || only.contains("pfdetail")) run("pfdetail", d);
		Intent c = i("com.quatefen.open.photo.PhotoCropActivity");
		java.io.File src = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "src.png");
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888); bm.eraseColor(0xff3366cc);
		try (FileOutputStream o = new FileOutputStream(src)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
		c.putExtra("arg_source_uri", android.net.Uri.fromFile(src).toString()); c.putExtra("arg_mime_type", "image/png");
		c.putExtra("arg_result_uri", android.net.Uri.fromFile(new java.io.File(src.getParent(), "out.png")).toString());
		if (only.isEmpty() || only.contains("crop")) run("crop", c);
		Intent v = i("com.quatefen.open.photo.PhotoViewActivity");
		ArrayList<com.quatefen.open.define.PhotoItem> photos = new ArrayList<>();
		photos.add(new com.quatefen.open.define.PhotoItem(android.net.Uri.fromFile(src).toString(), null, "me", null));
		v.putExtra("arg_photo_items", photos);
		if (only.isEmpty() || only.contains("view")) run("view", v);
		if (only.isEmpty() || only.contains("qrread")) run("qrread", i("com.quatefen.open.qrcode.QRCodeReaderActivity"));
		if (only.isEmpty() || only.contains("qrcap")) run("qrcap", i("com.quatefen.open.qrcode.QRCodeCaptureActivity"));
	}
}
