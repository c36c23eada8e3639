/*
 * An image view that acts as a checkbox by swapping between two bitmaps loaded from bundled image
 * files. Every constructor loads both bitmaps, shows the unchecked one and installs a click
 * listener that flips the checked flag. setChecked sets the flag and the image directly, so both
 * paths keep the image and the flag in step.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsUtils;

public class CustomCheckBox extends ImageView{

	private Bitmap checkOn = null;
	private Bitmap checkOff = null;
	private boolean checked;

	/**
	 * Must run before setClickListener, which shows checkOff right away.
	 */
	private void getBitmapResource(Context context){
		checkOff = LiveOpsUtils.getResource(context, LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, 
				"ic_check_normal.png");
		checkOn = LiveOpsUtils.getResource(context, LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, 
				"ic_check_pressed.png");
	}

	public CustomCheckBox(Context context) {
		super(context);
		getBitmapResource(context);
		setClickListener();
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		getBitmapResource(context);
		setClickListener();
	}

	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getBitmapResource(context);
		setClickListener();
	}

	private void setClickListener(){

		this.setImageBitmap(checkOff);

		this.setOnClickListener(new CustomCheckBoxClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick((CustomCheckBox) v);
			}
		});
	}

	public boolean isChecked(){
		return checked;
	}

	public void setChecked(boolean _checked){

		if(_checked)this.setImageBitmap(checkOn);
		else this.setImageBitmap(checkOff);

		this.checked = _checked;
	}

	/**
	 * Abstract only so that it is subclassed inline. Each click inverts the enclosing view's flag
	 * and then shows the matching bitmap; for example, false becomes true and checkOn appears.
	 */
	public abstract class CustomCheckBoxClickListener implements OnClickListener{

		public void onClick(CustomCheckBox v){
			
			checked = !checked;

			if(checked){
				setImageBitmap(checkOn);
			}else{
				setImageBitmap(checkOff);
			}	

		}
	}

}
