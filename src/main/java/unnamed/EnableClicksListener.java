package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;

/** 顯示使用介面中按鈕元件時，設定按鈕元件可以被選取。 */

@SuppressLint("NewApi")
final class EnableClicksListener extends AnimatorListenerAdapter {
	/** 宣告類別 InitEraserTask object。 */
	final InitEraserTask object;
	
	/** EnableClicksListener 建構子，主要宣告 InitEraserTask object 為全域變數。 */
	@SuppressLint("NewApi")
	EnableClicksListener(final InitEraserTask object) {
		this.object = object;
	}
	
	
	/**
	 * Runs when the fade-in ends. Each button is skipped when null, so a missing button does not
	 * stop the other from becoming clickable.
	 */
	@Override
	public final void onAnimationEnd(Animator animation) {
		/** 顯示元件時，設定返回 Button 功能可以執行。 */
		if (object.activity.titleBackButton != null)
			object.activity.titleBackButton.setClickable(true);
		
		/** 顯示元件時，設定完成 Button 功能可以執行。 */
		if (object.activity.doneButton != null)
			object.activity.doneButton.setClickable(true);
	}
}
