/*
 * Starts activities from a string id: the id is resolved to a class through ActivityMapping, and
 * the id is written into the intent as the "activity_id" extra. An unknown id starts nothing and
 * raises no error. The second overload also accepts "id:index" strings and opens the activity for
 * a result.
 */
package com.pingan.stock.pazqhappy.common.activitycontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pingan.stock.pazqhappy.application.HappyAppliction;

public class ActivityForward {


	/**
	 * A null context falls back to the application context, and a null intent is created. Both
	 * overloads do nothing for a null id.
	 */
	public static void forward(Context context, String activity_id,
			Intent intent) {
		if (context == null) {
			context = HappyAppliction.getContext();
		}
		if (activity_id != null) {

			if (intent == null) {
				intent = new Intent();
			}
			intent.putExtra("activity_id", activity_id);

			Class<? extends Activity> c = ActivityMapping.getInstance().getActivity(activity_id);
			if (c != null) {
				intent.setClass(context, c);
				try{
					context.startActivity(intent);
				}catch(Exception e){
					// Retries with NEW_TASK when the first start throws, for example when the
					// context is not an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

			}

		}
	}

	public static void forward(Activity from, String activity_id, Intent intent,
			int requestCode) {
		if (from != null && activity_id != null) {

			if (intent == null) {
				intent = new Intent();
			}
			
			// Only the part before the first colon is looked up, so "1-1:3" resolves "1-1" and
			// then passes "3" as the "index" extra.
			ActivityStruct as = ActivityMapping.getInstance().getActivityStruct(activity_id.split(":", -1)[0]);
			if (as != null) {
				// The split drops trailing empty strings, so "1-1:" yields one element and no
				// "index" extra.
				String index[]=activity_id.split(":");
				activity_id=index[0];
				if(index.length>1){
					//冒号后的部分作为 index 传递
					intent.putExtra("index", index[1]);
				}
				intent.putExtra("activity_id", activity_id);

				Class<? extends Activity> c = ActivityMapping.getInstance().getActivity(activity_id);
				if (c != null) {
					intent.setClass(from, c);
					from.startActivityForResult(intent, requestCode);
				}
			}
		}
	}
}
