/*
 * Lets the user pick a timezone from the IDs returned by TimeZone.getAvailableIDs, or the device
 * default, and returns the chosen ID to the caller under msTimezoneID with RESULT_OK.
 */
package com.fenvera.app.compassk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvera.app.compassk.geodata.geoPositionDay;

import java.util.Date;
import java.util.TimeZone;

public class actTimezone extends ActionBarActivity 
{
  /**
   * Extra key for the chosen timezone ID in the result intent.
   */
  public final static String msTimezoneID = "timezoneid";
  
  private actAdapter  mAdapter;

  private ListView  mList;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lay_timezone);
    
    mList = (ListView) findViewById(R.id.id_list);
    mAdapter = new actAdapter();
    mList.setAdapter(mAdapter);
    
    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
        Intent intent = new Intent();
        
        // The row position indexes mListID directly, since each row shows one ID.
        intent.putExtra(msTimezoneID, (String) mAdapter.getItem(position));
        
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    
    Button btnSystem = (Button) findViewById(R.id.btn_system);
    btnSystem.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        Intent intent = new Intent();
        // The system button returns the device's current default zone ID.
        intent.putExtra(msTimezoneID, TimeZone.getDefault().getID());
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    
  }
	
	private class actAdapter extends BaseAdapter 
	{
	  private String[] mListID;
	  
	  private actAdapter()
	  {
	    init();
	  }
	  private void init() 
	  {
	    // The ID list is fetched once, when the adapter is built.
	    mListID = TimeZone.getAvailableIDs();
	  }
	  
	  @Override
	  public int getCount() 
	  {
	    return mListID.length;
	  }
	  
	  @Override
	  public Object getItem(int position) 
	  {
	    return mListID[position];
	  }

	  @Override
	  public long getItemId(int position) 
	  {
	    return position;
	  }

	  @Override
	  public View getView(int position, View view, ViewGroup parent) {
	    // Inflates a row only when no recycled view is supplied.
	    if (view == null)
	      view = LayoutInflater.from(getBaseContext()).inflate(R.layout.lay_timezone_item, null);
	    
	    String id = (String) getItem(position);
	    TimeZone tz = TimeZone.getTimeZone(id);
	    TextView vid = (TextView) view.findViewById(R.id.id_id);
	    TextView vdp = (TextView) view.findViewById(R.id.id_display);
	    
	    // ID
	    vid.setText(id);
	    // The offset label is computed for the current date, so a zone in daylight saving shows
	    // its current offset.
	    vdp.setText(geoPositionDay.stringGMT(tz, new Date()) + " " + tz.getDisplayName());
	    return view;
	  }
	}
}
