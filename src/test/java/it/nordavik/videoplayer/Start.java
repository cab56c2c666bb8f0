package it.nordavik.videoplayer;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app here, with Robolectric as its Android host, over the files of -Dmedia=DIR: it
 * launches the launcher activity and each activity that it starts in turn, then prints the screen
 * in front, its name and the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String media = System.getProperty("media");
		Host.setUp(media == null ? null : new File(media));
		ActivityController<? extends Activity> front = Host.launch();
		for (ActivityController<? extends Activity> c = Host.next(front); c != front; c = Host.next(front)) {
			front = c;
		}
		Activity a = front.get();
		System.out.println("Screen in front: " + a.getClass().getSimpleName());
		ListView list = (ListView) a.findViewById(R.id.listView1);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.textView1);
			System.out.println("  " + text.getText());
		}
	}
}
