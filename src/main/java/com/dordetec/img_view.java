/*
 * Lets the user pick images from the device's external image store and returns their file paths as
 * the Activity result. onCreate shows a progress dialog and schedules init_data, whose
 * LoadImageTask queries MediaStore newest-first and fills the static count, thumbnails, arrPath
 * and thumbnailsselection arrays by cursor position. When loading ends or is cancelled,
 * show_images binds ImageAdapter to the grid and wires the three buttons. Tapping a thumbnail
 * toggles its flag and sel_count, and Complete packs the flagged paths under "images" in the
 * result Intent. Touch events also feed a gesture detector that maps swipes to navigation and
 * records scroll points for a circle-to-close gesture.
 */
package com.dordetec;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class img_view extends Activity implements GestureDetector.OnGestureListener
{
  /**
   * Number of rows from the last image query. The adapter reports it as its item count, so it must
   * match the length of the three arrays below.
   */
  public static int       count;
  public static Bitmap[]  thumbnails;
  /**
   * Selection flags, indexed like thumbnails and arrPath by cursor position.
   */
  public static boolean[] thumbnailsselection;
  public static int       sel_count;
        /**
         * Sized to all images on Complete. Only the first sel_count-style run of entries is filled
         * and the rest stay null.
         */
        private  String[] selectedImages;
        private  ImageAdapter imageAdapter;
        private  static String[] arrPath;
        private  Button btnComplete;
        private  Button btnCancel;
        private  Button btnClear;
        private  LoadImageTask li_task;
        private  String  m_msg = "";
        private  int     m_width = 0; 
        /**
         * Each thumbnail cell is one third of the display width minus 2 px, e.g. 1080 px gives 358
         * px. This width is used for grid columns, the three buttons and each thumbnail's square
         * layout.
         */
        private  int     m_img_width = 0; 

        private  Handler handler = new Handler() 
        {                                
          @Override
          public void handleMessage(Message msg) 
          {
            // Message 0 hides the progress dialog; message 1 shows it with m_msg.
            switch(msg.what)
            {
              case 0: my.show_progress(img_view.this, "", false); 
                      break; 
              case 1: my.show_progress(img_view.this, m_msg, true);
                      break; 
            }
            super.handleMessage(msg);
          }             
        };
        
   // Listener for Buttons. 
   View.OnClickListener btnListener = new View.OnClickListener() 
   {
     public void onClick(View v)
     {
       int i;
       
       // Every button press vibrates first.
       my.my_vibrate(img_view.this);
       
       switch (v.getId()) // Set the proper function for 
       {                  // all existing Button objects. 
         case R.id.btnCancel:
           finish();
           break;
         case R.id.btnClear:
           // Clearing resets the counter and every flag. notifyDataSetChanged makes getView
           // repaint each visible background as transparent.
           sel_count = 0;
           for (i = 0; i < thumbnailsselection.length; i++)
             thumbnailsselection[i] = false;
           imageAdapter.notifyDataSetChanged();
           set_complete_text();
           break;
         case R.id.btnComplete:
           int len = thumbnailsselection.length;
           int cnt = 0;
           // Flagged paths are packed to the front in grid order, e.g. flags
           // {false,true,false,true} give {arrPath[1], arrPath[3], null, null}.
           selectedImages = new String[len];
           for (i = 0; i < len; i++)
           {
             if (thumbnailsselection[i])
             {
               selectedImages[cnt] = arrPath[i];
               cnt++;
             }
           }
           StartResultsActivity();
       }
     }
   };
   private DialogInterface.OnCancelListener cancelListener = 
           new DialogInterface.OnCancelListener() 
   {
     public void onCancel(DialogInterface dialog) 
     {
       // Acts only while loading is still running. Cancelling interrupts the task, and the grid is
       // then shown with whatever thumbnails were fetched so far; later entries stay null.
       if ((li_task!=null) && (li_task.getStatus()!=AsyncTask.Status.FINISHED))
       {
         li_task.cancel(true);
         show_images();
         my.show_progress(img_view.this, "", false);
       }
     }
   };        
   private GestureDetector m_gesture=null; 
   private boolean         m_ges_func = false; 
   /**
    * Finger positions collected during one scroll, tested for a circle when the finger lifts.
    * Cleared on each new touch-down.
    */
   private ArrayList<Point> m_pts = new ArrayList<Point>();

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.img_view);
    my.show_progress(this, getString(R.string.loading), true);

    // The Thread is only used as a Runnable and is never started. postDelayed runs init_data on
    // the main thread 100 ms after the dialog is shown.
    Thread thr = new Thread()
    {
      public void run() 
      {
        init_data();
      }
    };
    handler.postDelayed(thr, 100);
  }
  
  public void init_data()
  {
    HashMap<String, String> params = new HashMap<String, String>();
    // The params map is empty and doInBackground does not read it.
    li_task = new LoadImageTask();
    li_task.execute(params);
  }
  
  public void show_images()
  {
    GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);

    m_width = my.get_display_width(this);
    m_img_width = m_width/3 - 2;
    imagegrid.setColumnWidth(m_img_width);
    imageAdapter = new ImageAdapter();
    imagegrid.setAdapter(imageAdapter);
    
    btnComplete = (Button)findViewById(R.id.btnComplete);
    btnClear  = (Button)findViewById(R.id.btnClear);
    btnCancel = (Button)findViewById(R.id.btnCancel);
    btnComplete.setWidth(m_img_width);
    btnClear.setWidth(m_img_width);
    btnCancel.setWidth(m_img_width);
    btnComplete.setOnClickListener(btnListener);
    btnClear.setOnClickListener(btnListener);
    btnCancel.setOnClickListener(btnListener);
    // Keeps a second call to show_images, after a cancel and again from onPostExecute, from
    // building another detector.
    if(m_gesture==null)
    {
      // Gestures are enabled when the configured list contains "all" or this class's simple name.
      m_ges_func = my.gesture_func.contains("all") ||
                   my.gesture_func.contains(getClass().getSimpleName());
      if(m_ges_func)
        m_gesture = new GestureDetector(this, this);
    } 
  } 

  private void StartResultsActivity() 
  {
    Bundle bundle = new Bundle();
    Intent mIntent = new Intent();
    // The caller reads the selected paths from the "images" extra; trailing entries may be null.
    bundle.putStringArray("images", selectedImages);
    mIntent.putExtras(bundle);
    setResult(RESULT_OK, mIntent);
    finish();
  }

  public void set_complete_text()
  {
    btnComplete.setText(getString(R.string.complete) + 
                        " (" + sel_count + ")");
  }
  
  private class LoadImageTask extends AsyncTask<HashMap<String, String>, Integer, String> 
  {
    @Override
    protected void onPreExecute() 
    {
      my.show_progress(img_view.this, getString(R.string.loading), true);
    }

    @Override
    protected String doInBackground(HashMap<String, String>... params) 
    {
      String[] proj = {
              MediaStore.Images.Media.DATA,
              MediaStore.Images.Media._ID, 
              MediaStore.Images.Media.DATE_MODIFIED,
      };
      // Newest modified images come first, so grid position 0 is the latest image.
      Cursor imagecursor = managedQuery(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, 
              null, null,
              MediaStore.Images.Media.DATE_MODIFIED + " DESC");
      int image_column_index = 
              imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
      // Selection state and all arrays are rebuilt to the cursor's row count before any thumbnail
      // is fetched, so adapter indexes stay in range.
      sel_count = 0;
      count = imagecursor.getCount();
      thumbnails = new Bitmap[count];
      arrPath = new String[count];
      thumbnailsselection = new boolean[count];
      for (int i = 0; i < count; i++)
      {
        // Checked once per image, so a cancel stops the loop before the next thumbnail. The (-1,
        // -1) progress pair tells onProgressUpdate to show the cancel message.
        if(isCancelled())
        {
          publishProgress(-1, -1);
          my.show_progress(img_view.this, "", false);
          return null;
        }
        // Progress is 1-based, e.g. the first of 20 images reports (1, 20).
        publishProgress(i+1, count);
        imagecursor.moveToPosition(i);
        int id = imagecursor.getInt(image_column_index);
        int dataColumnIndex = imagecursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        // Fetches the small MICRO_KIND thumbnail for the row's image id. The DATA column gives the
        // file path stored at the same index.
        thumbnails[i] = MediaStore.Images.Thumbnails.getThumbnail(
                getApplicationContext().getContentResolver(), id,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);
        arrPath[i] = imagecursor.getString(dataColumnIndex);
      }
      imagecursor.close();
      return null;
    }
    
    protected void onProgressUpdate(Integer... values) 
    { 
      int cur = values[0];
      int max = values[1];
      // A non-negative value is a real count. max is then at least 1 because the loop only runs
      // when count > 0. Integer math truncates, e.g. 7 of 20 shows "35% 7 / 20".
      if(cur>=0)
      {
        String info = cur*100/max + "%"; 
        String progress = info + " " + cur + " / " + max;
        my.show_progress(img_view.this, 
                         getString(R.string.loading) + "\n" + progress, true, 
                         cancelListener);
      }
      else
      {
        my.show_progress(img_view.this, 
                         getString(R.string.usr_cancel), true, 
                         cancelListener);
      }
    } 

    @Override
    protected void onPostExecute(String feedTitle)
    {
      try
      {
        // Any exception from hiding the dialog or building the grid is ignored.
        my.show_progress(img_view.this, "", false);
        show_images();
      }
      catch (Exception e) {}
    }

  }
  
  /**
   * Cached in each grid cell's tag so recycled cells skip findViewById.
   */
  class ViewHolder
  {
    ImageView imageview;
    int       id;
  }
  
  public class ImageAdapter extends BaseAdapter
  {
    private LayoutInflater mInflater; 
    /**
     * Background shown behind selected thumbnails.
     */
    private int            m_color = Color.rgb(80, 128, 255);
       
    public ImageAdapter()
    {
      mInflater = (LayoutInflater) getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
    }

    public int  getCount() { return count; }
    /**
     * Items are identified only by position; the data lives in the static arrays.
     */
    public Object getItem (int position) { return position; }
    public long   getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      View        v;
      ViewHolder  holder;

      if(convertView==null)  
      {
        holder = new ViewHolder();  
        v = mInflater.inflate(R.layout.img_view_item, null);
        holder.imageview = (ImageView)v.findViewById(R.id.thumbImage); 
        v.setTag(holder);
      }
      else
      {
        v = convertView;
        holder = (ViewHolder)v.getTag();
      }
      // The view id carries the position, so imgListener can find the matching selection flag from
      // the clicked view.
      holder.imageview.setId(position);
      holder.imageview.setOnClickListener(imgListener);
      holder.imageview.setImageBitmap(thumbnails[position]);

      // Specify the size of ImageView by code.
      RelativeLayout.LayoutParams videoViewLayoutParams =
              new RelativeLayout.LayoutParams(m_img_width, m_img_width);
      // Forces each thumbnail to a square of the computed cell width.
      holder.imageview.setLayoutParams(videoViewLayoutParams);
      holder.id = position;
      // Recycled cells must have their background reset each time, or a selected highlight would
      // carry over to another position.
      if(thumbnailsselection[position])
        holder.imageview.setBackgroundColor(m_color);
      else
        holder.imageview.setBackgroundColor(Color.TRANSPARENT);
      return v;
    }

    View.OnClickListener imgListener = new View.OnClickListener() 
    {
      public void onClick(View v)
      {
        my.my_vibrate(img_view.this);
        // The id set in getView is the grid position of this thumbnail.
        int id = v.getId();
        if (thumbnailsselection[id])
        {
          thumbnailsselection[id] = false;
          v.setBackgroundColor(Color.TRANSPARENT);
          sel_count--;
        } else {
          thumbnailsselection[id] = true;
          v.setBackgroundColor(m_color);
          sel_count++;
        }
       // Keeps the count shown on the Complete button in step with sel_count.
       set_complete_text();
      }
    };
  }
  
  public boolean onTouchEvent(MotionEvent evt)
  {
    // dispatchTouchEvent already feeds every event to the detector.
    return super.onTouchEvent(evt);
  } 
  
  public boolean dispatchTouchEvent(MotionEvent e)
  {
    // When the finger lifts, the points gathered by onScroll are tested for a circle within
    // my.ges_tolerance. A match closes the screen and consumes the event.
    if( e.getAction()==MotionEvent.ACTION_UP &&
        m_ges_func &&
        my.is_ges_circle &&
        my.is_circle(m_pts, my.ges_tolerance) )
    {  
      finish();
      return true;
    } 
    if(m_gesture!=null)
    {
      // The detector sees every event before the views. Events it consumes never reach the grid or
      // the buttons.
      if(m_gesture.onTouchEvent(e))
        return true;
    }
    return super.dispatchTouchEvent(e); 
  } 
  
  @Override
  public boolean onDown(MotionEvent e)
  {
    // Each new touch starts a fresh point list for circle detection.
    if(    m_ges_func &&
           my.is_ges_circle )
    {
      m_pts.clear(); 
    }
    return false;
  }

  // (float velocityX) is the calculation from the 
  // distance (e1.x - e2.x) / limited time uint
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
  {
    // Either event may be null, so no swipe is judged without both.
    if(  e1==null||
         e2==null )
      return false;
    
    if(!m_ges_func) return false;
    
    // An empty result means the motion was not a recognised swipe.
    String str = my.detect_swipe(e1, e2, velocityX, velocityY);
    if(str.equals("")) return false; 
    if( str.equals("SWIPE_UL") )
    {
      // Diagonal up swipes pass -1 or 1 to my.start_activity.
      my.start_activity(this, -1); 
    }
    else if( str.equals("SWIPE_UR") )
    {
      my.start_activity(this, 1); 
    } 
    else if( str.equals("SWIPE_DL") )
    {
      my.show_pick_page(this); 
    } 
    else if( str.equals("SWIPE_DR") )
    {
      if(my.is_ges_dr) finish();
      else return false;
    } 
    else if( str.equals("SWIPE_LEFT") )
    {
      if(!m_ges_func) return false;
      // A left swipe behaves like pressing Complete and returns the current selection.
      btnComplete.performClick();
    }
    else if( str.equals("SWIPE_RIGHT") )
    {
      // A right swipe closes only when my.is_ges_menu is set; otherwise the event is left
      // unhandled.
      if(my.is_ges_menu) finish();
      else return false;
    } 
    else
      return false;
    
    return true;  
  }

  // for the ACTION_UP of MotionEvent.
  @Override
  public boolean onSingleTapUp(MotionEvent e) { return false; }

  // press for a while.
  @Override
  public void onLongPress(MotionEvent e) { }

  // click any where. press a while for onLongPress.
  @Override
  public void onShowPress(MotionEvent e) { }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
  {
    if(    m_ges_func &&
           my.is_ges_circle )
    {
      // Only the current position e2 is recorded. Returning false leaves scrolling of the grid
      // unaffected.
      m_pts.add(new Point((int)e2.getX(), (int)e2.getY()));
    }
    return false; 
  }
}
