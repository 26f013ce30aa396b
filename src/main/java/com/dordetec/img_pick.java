package com.dordetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The images attached to one record: the user's active FILE_UPLOAD rows of the map's app_id (36 = ERM_DATA,
 * 4 = ACM_DATA) and data_sn, shown one at a time, newest first. An image is added from the camera or, several
 * at once, from img_view, copied into IMG_PATH; the one shown can be deleted. Mode "view" only shows them.
 * It always returns type "img", ret_value (the file name shown, "" when none) and img_count.
 */
public class img_pick extends Activity {
	/** Static, so the caller sets it with set_map before starting this activity. */
	private static Map<String, String> m_map = null;
	private mydb m_db;
	private String m_app_id, m_data_sn;
	private Uri m_img_uri;
	// {sn, file name} per image
	private List<String[]> m_files = new ArrayList<String[]>();
	private int m_pos = 0;
	private ImageView ivImage;
	private TextView tvInfo;

	public static void set_map(Map<String, String> map) {
		m_map = map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_pick);
		my.set_title(this, getString(R.string.img_pick));
		m_db = dordetec.db;
		m_app_id = my.get_map_val(m_map, "app_id", "36");
		m_data_sn = my.get_map_val(m_map, "data_sn", "0");

		ivImage = (ImageView) findViewById(R.id.ivImage);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		int[] btns = { R.id.btnPrev, R.id.btnNext, R.id.btnDel, R.id.btnCamera, R.id.btnGallery, R.id.btnComplete };
		for (int id : btns) findViewById(id).setOnClickListener(btnListener);
		if (my.get_map_val(m_map, "mode", "view").equals("view")) {
			findViewById(R.id.btnDel).setVisibility(View.GONE);
			findViewById(R.id.btnCamera).setVisibility(View.GONE);
			findViewById(R.id.btnGallery).setVisibility(View.GONE);
		}
		my.create_folder(my.IMG_PATH);
		load();
		my.show_progress(this, "", false);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		my.reset_timer();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	private void exit() {
		Intent intent = new Intent();
		intent.putExtra("type", "img");
		intent.putExtra("ret_value", m_files.isEmpty() ? "" : m_files.get(m_pos)[1]);
		intent.putExtra("img_count", String.valueOf(m_files.size()));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void load() {
		String sql = "select SN, FILE_NAME from FILE_UPLOAD "
				+ "where is_active = 'T' and app_id = ? and data_sn = ? and upd_usn = ? "
				+ "order by upd_time desc, sn ";
		Cursor c = m_db.db.rawQuery(sql, new String[] { m_app_id, m_data_sn, my.g_usn });

		m_files.clear();
		while (c.moveToNext()) m_files.add(new String[] { m_db.get_data(c, "SN"), m_db.get_data(c, "FILE_NAME") });
		m_db.mydb_close_cursor(c);
		m_pos = Math.max(0, Math.min(m_pos, m_files.size() - 1));
		show();
	}

	private void show() {
		if (m_files.isEmpty()) {
			ivImage.setImageResource(R.drawable.gallery);
			tvInfo.setText("0 / 0");
			return;
		}
		String fn = m_files.get(m_pos)[1];
		ivImage.setImageBitmap(my.decodeFile(my.IMG_PATH + fn, my.get_display_width(this)));
		tvInfo.setText((m_pos + 1) + " / " + m_files.size() + "  " + fn);
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			my.my_vibrate(img_pick.this);
			int id = v.getId();

			if (id == R.id.btnPrev && m_pos > 0) {
				m_pos--;
				show();
			} else if (id == R.id.btnNext && m_pos < m_files.size() - 1) {
				m_pos++;
				show();
			} else if (id == R.id.btnDel && !m_files.isEmpty()) {
				new AlertDialog.Builder(img_pick.this)
					.setMessage(getString(R.string.del) + ": " + m_files.get(m_pos)[1])
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							del_image();
						}
					})
					.setNegativeButton(getString(R.string.no), null)
					.show();
			} else if (id == R.id.btnCamera) {
				open_camera();
			} else if (id == R.id.btnGallery) {
				startActivityForResult(new Intent(img_pick.this, img_view.class), 3002);
			} else if (id == R.id.btnComplete) {
				exit();
			}
		}
	};

	/** The camera saves into a new MediaStore entry, which is copied into IMG_PATH on return (3000). */
	private void open_camera() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		m_img_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_img_uri);
		try {
			startActivityForResult(intent, 3000);
		} catch (ActivityNotFoundException e) {
			my.show_toast(this, getString(R.string.fail), Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;

		try {
			if (requestCode == 3000) add_image(getContentResolver().openInputStream(m_img_uri));
			// img_view returns absolute paths, padded with nulls
			if (requestCode == 3002)
				for (String path : data.getStringArrayExtra("images"))
					if (path != null) add_image(new FileInputStream(path));
		} catch (IOException e) {
			my.show_toast(this, getString(R.string.fail) + ": " + e.getMessage(), Toast.LENGTH_SHORT);
		}
		m_pos = 0;
		load();
	}

	/** Copies the image into IMG_PATH under a new time-stamped name and records it as erm_data's ins_image does. */
	private void add_image(InputStream in) throws IOException {
		String stamp = my.my_datetime_cur("yyyyMMddkkmmss");
		String fn = stamp + ".JPG";
		for (int i = 1; new File(my.IMG_PATH + fn).exists(); i++) fn = stamp + "_" + i + ".JPG";

		OutputStream out = new FileOutputStream(my.IMG_PATH + fn);
		try {
			my.copy_stream(in, out);
		} finally {
			out.close();
			in.close();
		}

		my.save_image(my.IMG_PATH, fn, 100);
		Map<String, String> info = my.get_image_info(my.IMG_PATH + fn);

		String sql = "insert into FILE_UPLOAD (" + mydb.g_db_fix_fields
				+ ", is_active, sn, app_id, data_sn, file_ext, file_real_name, file_name, file_desc, is_convert, file_size, img_width, img_height, img_time) "
				+ "values (" + mydb.g_db_fix_values + ", ?, ?, 'T', ?, ?, ?, 'JPG', ?, ?, ?, 'F', ?, ?, ?, ?)";
		m_db.db.execSQL(sql, new Object[] { my.g_usn, my.g_usn, String.valueOf(my.gen_min_sn("FILE_UPLOAD")), m_app_id, m_data_sn,
				fn, fn, fn,
				my.get_map_val(info, "FILE_SIZE", "0"), my.get_map_val(info, "IMG_WIDTH", "0"),
				my.get_map_val(info, "IMG_HEIGHT", "0"), my.get_map_val(info, "IMG_TIME", "0") });
	}

	/**
	 * Deletes the file shown. As in erm_data's purge_data, the row of a saved record is marked inactive (so
	 * that sync passes the deletion on) and the row of a record not yet saved (data_sn 0) is deleted.
	 */
	private void del_image() {
		String[] f = m_files.get(m_pos);

		new File(my.IMG_PATH + f[1]).delete();
		if (m_data_sn.equals("0"))
			m_db.db.execSQL("delete from FILE_UPLOAD where sn = ?", new Object[] { f[0] });
		else
			m_db.db.execSQL("update FILE_UPLOAD set is_active = 'F', upd_time = " + mydb.g_datetime_now + " where sn = ?", new Object[] { f[0] });
		load();
	}
}
