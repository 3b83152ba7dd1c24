package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;

/** 顯示使用介面中按鈕元件時，設定按鈕元件可以被選取。 */

@SuppressLint("NewApi")
final class EnableClicksListener extends AnimatorListenerAdapter {
	/** 宣告類別 InitEraserTask task。 */
	final InitEraserTask task;
	
	/** EnableClicksListener 建構子，主要宣告 InitEraserTask task 為全域變數。 */
	@SuppressLint("NewApi")
	EnableClicksListener(final InitEraserTask task) {
		this.task = task;
	}
	
	
	/**
	 * Runs when the fade-in ends. Each button is skipped when null, so a missing button does not
	 * stop the other from becoming clickable.
	 */
	@Override
	public final void onAnimationEnd(Animator animation) {
		/** 顯示元件時，設定返回 Button 功能可以執行。 */
		if (task.activity.titleBackButton != null)
			task.activity.titleBackButton.setClickable(true);
		
		/** 顯示元件時，設定完成 Button 功能可以執行。 */
		if (task.activity.doneButton != null)
			task.activity.doneButton.setClickable(true);
	}
}
