/*
 * Edits a title string. doEdit starts this activity for a result, with the current title in the
 * KEY_TITLE extra, and the editor accepts the text from the keyboard action or the OK button.
 * getTitle reads the edited text back out of the result intent. An empty entry shows an error
 * toast and keeps the editor open.
 */
package com.fenvera.app.compassk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class actEditTitle extends ActionBarActivity {

    private static final String KEY_TITLE = "title";
    TextView		mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lay_title_editor);
		
		mText = (EditText) findViewById(R.id.id_title);
		Intent intent = getIntent();
		mText.setText(intent.getStringExtra(KEY_TITLE));

		mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return _checkTitle();
			}
		});

		// Canceled is set as the default, so leaving with Back returns RESULT_CANCELED and no
		// data.
		setResult(RESULT_CANCELED);
	}
	
    /**
     * Returns true in every case, so the editor action is consumed even when the text is rejected.
     */
    private boolean _checkTitle() {
    	String strText = mText.getText().toString();
    	if ( strText.length() < 1 ) {
			Toast.makeText(actEditTitle.this, R.string.error_input_text, Toast.LENGTH_SHORT).show();
       	}
    	else {
    		setResult(Activity.RESULT_OK
    				, new Intent().putExtra(KEY_TITLE, strText));
    		finish();
    	}
    	
    	return true;
    }
    
	public void clickOK(View view) {
		_checkTitle();
	}
	
	public static void doEdit(Activity activity, String defaultTitle, int request_code ) {
		activity.startActivityForResult(
				new Intent(activity, actEditTitle.class)
				.setAction(Intent.ACTION_EDIT)
				.putExtra(actEditTitle.KEY_TITLE, defaultTitle)
				, request_code
				);
	}
	
	/**
	 * Expects the intent returned with RESULT_OK, which is the only result that carries the title.
	 */
	public static String getTitle(Intent data) {
		return data.getStringExtra(actEditTitle.KEY_TITLE); 
	}

}
