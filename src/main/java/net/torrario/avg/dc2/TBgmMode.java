/*
 * Builds an overlay panel that lists background-music tracks read from an XML resource and plays
 * the one the user taps. The panel slides in and out with animations, and a per-frame tick() call
 * drives it. show() attaches the panel and sets phase to PhaseShow; each tick() then moves the
 * phase along: start the slide-in, wait, idle, play a queued track, slide out, and finally detach.
 * The click handlers and animation callbacks share state with tick() through phase, isAnime,
 * loadFilename and progressDialog. If a network request is running when the user closes the panel,
 * it is cancelled, and tick() waits behind a spinner until the request finishes before hiding.
 */
package net.torrario.avg.dc2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TBgmMode {
	
	private static final int BgmModeBackgroundColor = 0xc0000000;
	private static final int BgmModeEnabledColor = 0xffffffff;
	private static final int BgmModeDisabledColor1 = 0xff606060;
	private static final int BgmModeSelectCursorColor = 0x80808080;

	private static final int FontSize = 24;

	private static final String StringNoUse1 = "選択不可";

	/**
	 * Phase values run in order from show to finish; phase is -1 until show() is called, and in
	 * that state tick() only reacts to a back key.
	 */
	private static final int PhaseShow = 0;
	private static final int PhaseShowWait = 1;
	private static final int PhaseTick = 2;
	private static final int PhasePlay = 3;
	private static final int PhaseHide = 4;
	private static final int PhaseFinish = 5;

	private Context context;
	private AbsoluteLayout absoluteLayout;
	private TScreenStatus tScreenStatus;
	private int fontSize;
	private LinearLayout layout;
	private ListView listView;
	private ListAdapter listAdapter;
	private Button button;
	private ProgressDialog progressDialog;

	/**
	 * True while a slide animation runs; clicks, the close button, the back key and list-item
	 * enabling all check it.
	 */
	private boolean isAnime;
	private int phase;
	/**
	 * Track path set by a list click and consumed by tick() in PhasePlay; the slide-in start
	 * clears it.
	 */
	private String loadFilename;

	/**
	 * Ignores taps during animation and taps on tracks that are neither bought nor trial. For a
	 * track file "m01" it only records "bgm/m01.snd" and sets PhasePlay, so playback happens on
	 * the next tick().
	 */
	private final AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (!isAnime) {
				Status status = (Status) parent.getItemAtPosition(position);
				if (((Avg) context).authentication.bought || status.isTrial()) {
					loadFilename = "bgm/" + status.getFile() + ".snd";
					phase = PhasePlay;
				}
			}
		}
	};

	/**
	 * Returning true consumes the long press, so a long press never also counts as a tap.
	 */
	private final AdapterView.OnItemLongClickListener listOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			return true;
		}
	};

	TBgmMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tScreenStatus = tScreenStatus;

		// The font is enlarged only at a density of exactly 1.0, giving 24 * 1.5 = 36; a FontSize
		// entry in the XML later replaces this value.
		this.fontSize = FontSize;
		if (tScreenStatus.density == 1.0f) {
			this.fontSize = (int) (this.fontSize * 1.5f);
		}
		// The default is 48 px. At density 3.0 it becomes 32 * 3 = 96; below density 2 the
		// canvas-height bucket from TCanvas is tried instead.
		int ButtonHeight = 48;// 32*1.5
		if (tScreenStatus.density >= 2.0f) {
			ButtonHeight = (int) (32.0f * tScreenStatus.density);
		} else if (TCanvas.getPixelDensity(context) >= 2.0f) {
			ButtonHeight = (int) (32.0f * TCanvas.getPixelDensity(context));
		}

		this.layout = new LinearLayout(context);
		this.layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		this.layout.setOrientation(LinearLayout.VERTICAL);// 子の縦並び
		this.layout.setBackgroundColor(BgmModeBackgroundColor);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		BitmapDrawable backDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
		linearLayout.setBackgroundDrawable(backDrawable);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		this.listAdapter = new ListAdapter(context);
		this.listView = new ListView(context);
		// The list is made shorter by the button height so that the close-button row still fits
		// below it inside the full-surface panel.
		this.listView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - ButtonHeight, tScreenStatus.left, tScreenStatus.top));
		this.listView.setAdapter(this.listAdapter);// ListViewとアダプタを結びつけ
		this.listAdapter.notifyDataSetChanged();// リスト内容更新通知
		this.listView.setOnItemClickListener(this.listOnItemClickListener);// クリックリスナー
		this.listView.setOnItemLongClickListener(this.listOnItemLongClickListener);// ロングクリックリスナー

		this.listView.setCacheColorHint(0);// ちらつき防止
		this.listView.setSelector(new PaintDrawable(BgmModeSelectCursorColor));// 選択カーソル色

		this.button = new Button(context);
		this.button.setBackgroundResource(R.drawable.xml_close_button);// ボタン画像
		this.button.setHeight(ButtonHeight);// 高さ
		// Width keeps an 80:48 ratio to the height, e.g. height 96 gives width 160.
		this.button.setWidth((int) (80.0f * (ButtonHeight / 48.0f)));
		// Same rule as the back key in tick(): a busy request is cancelled and a spinner is shown;
		// otherwise the panel hides unless it is already animating.
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((Avg) context).tHttp.isBusy()) {
					((Avg) context).tHttp.cancel(false);
					showWaitProgress();
				} else if (!isAnime) {
					hide();
				}
			}
		});

		linearLayout.addView(this.button);

		this.layout.addView(this.listView);

		this.layout.addView(linearLayout);

		ArrayList<String> bgmNameStrings = new ArrayList<String>();
		{
			XmlResourceParser xml = this.context.getResources().getXml(R.xml.xml_bgmlist);
			try {
				int type = xml.getEventType();
				while (type != XmlPullParser.END_DOCUMENT) {
					if (type == XmlPullParser.START_TAG) {
						if (xml.getName().equals("file")) {
							bgmNameStrings.add(xml.nextText());
						} else if (xml.getName().equals("FontSize")) {
							// Overrides any density-based font size, so the XML value is used
							// exactly as written.
							this.fontSize = Integer.parseInt(xml.nextText());
						}
					}
					type = xml.next();
				}
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			xml.close();
		}

		String[][] strings;
		{
			// The largest leading index sets the array size, e.g. indexes 0..5 give 6 slots.
			int max = 0;
			for (int i = 0; i < bgmNameStrings.size(); i++) {
				int idx = Integer.parseInt(bgmNameStrings.get(i).split(",")[0]);
				if (idx > max) {
					max = idx;
				}
			}
			strings = new String[max + 1][];
			for (int i = 0; i < bgmNameStrings.size(); i++) {
				String str = bgmNameStrings.get(i);
				int idxof = str.indexOf(',');
				// Entries are placed by their leading number, not by document order. A repeated
				// index overwrites the earlier entry. Example: "2,m02,Title\\nSub,false" stores
				// {"m02","Title\\nSub","false"} in slot 2.
				int idx = Integer.parseInt(str.substring(0, idxof));
				str = str.substring(idxof + 1);
				strings[idx] = str.split(",");
			}
		}

		for (int i = 0; i < strings.length; i++) {
			// A track with no third field counts as trial, so it can be played without purchase.
			boolean trial = true;
			if (strings[i].length >= 3) {
				trial = strings[i][2].equals("true");
			}
			// Turns a literal backslash-n in the caption into a real line break.
			this.listAdapter.addItem(strings[i][0], strings[i][1].replaceAll("\\\\n", "\n"), trial);
		}

		// The panel starts hidden; the slide-in animation makes it visible.
		this.layout.setVisibility(View.INVISIBLE);

		this.isAnime = false;
		this.phase = -1;
	}

	/**
	 * Only attaches the panel and queues PhaseShow; the slide-in animation starts on the next
	 * tick(). Any spinner left over from earlier is dismissed.
	 */
	public void show() {
		this.absoluteLayout.addView(this.layout);
		hideWaitProgress();
		this.phase = PhaseShow;
	}

	private void show2() {
		// Slides down from one panel height above its position to its final place over 250 ms.
		// Fill-after keeps it at the end position.
		TranslateAnimation transrate = new TranslateAnimation(0.0f, 0.0f, -this.layout.getHeight(), 0.0f);
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				loadFilename = null;
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				phase = PhaseTick;
			}
		});
		this.layout.setAnimation(transrate);
		this.isAnime = true;
		// PhaseShowWait has no case in tick(), so ticks idle until onAnimationEnd sets PhaseTick.
		this.phase = PhaseShowWait;
		// isEnabled() depends on isAnime, so the list is refreshed to grey out rows while the
		// panel animates.
		this.listAdapter.notifyDataSetChanged();// リスト内容更新通知
		((Avg) this.context).tcanvas.invalidate();
	}

	/**
	 * Mirror of show2(): slides up by the panel height. The end callback hides the panel and sets
	 * PhaseFinish, so the next tick() detaches it.
	 */
	public void hide() {
		TranslateAnimation transrate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -this.layout.getHeight());
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		this.layout.setAnimation(transrate);
		this.isAnime = true;
		this.phase = PhaseHide;
		this.listAdapter.notifyDataSetChanged();// リスト内容更新通知
		((Avg) this.context).tcanvas.invalidate();
	}

	public boolean getVisibility() {
		return this.layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Called each frame. It returns false in two cases: while the cancel spinner waits for the
	 * request to finish or for an animation to end, and on the tick that removes the panel at
	 * PhaseFinish. It returns true otherwise.
	 */
	public boolean tick(TKey tKey) {
		// A non-null progressDialog means a cancel is pending. The caller keeps polling here until
		// the request stops, then the error state is cleared and the panel hides.
		if (this.progressDialog != null) {
			if (!((Avg) this.context).tHttp.isBusy()) {
				((Avg) this.context).tHttp.clearErrorStatus();
				if (!this.isAnime) {
					hideWaitProgress();
					hide();
					return true;
				}
			}
			return false;
		} else if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (((Avg) this.context).tHttp.isBusy()) {
				((Avg) this.context).tHttp.cancel(false);
				showWaitProgress();
			} else if (!this.isAnime) {
				hide();
			}
		} else
			switch (this.phase) {
				case PhaseShow:
					show2();
					break;
				// Starts the chosen track and returns to idle, so each tap plays once.
				case PhasePlay:
					((Avg) this.context).tmediaplayer.play2(0, this.loadFilename, true, 0);
					this.phase = PhaseTick;
					break;
				case PhaseFinish:
					this.absoluteLayout.removeView(this.layout);
					return false;
			}
		return true;
	}

	/*
	 * アダプタークラス
	 */
	private class ListAdapter extends BaseAdapter {
		/**
		 * Adapter fields: the list of Status rows, filled once by the TBgmMode constructor, and
		 * the context used to build row views.
		 */
		private Context context;
		private List<Status> list;

		public ListAdapter(Context context) {
			super();
			this.context = context;
			this.list = new ArrayList<Status>();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled while a slide animation runs, regardless of purchase state.
			return !isAnime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Status status = (Status) getItem(position);
			ViewHolder holder;

			// New rows get a centred TextView stored as the tag; recycled rows reuse it, so each
			// row's text and colour must be set again below.
			if (convertView == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(this.context);
				holder.tvCaption.setPadding(0/* left */, 4/* up */, 0/* right */, 4/* down */);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

				LinearLayout layout = new LinearLayout(this.context);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(holder.tvCaption);

				convertView = layout;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Locked tracks show the grey placeholder caption instead of their title, matching the
			// purchase check in the click listener.
			if (!((Avg) this.context).authentication.bought && !status.isTrial()) {
				holder.tvCaption.setTextColor(BgmModeDisabledColor1);
				holder.tvCaption.setText(StringNoUse1);
			} else {
				holder.tvCaption.setTextColor(BgmModeEnabledColor);
				holder.tvCaption.setText(status.getCaption());
			}

			return convertView;
		}

		public void addItem(String file, String caption, boolean trial) {
			this.list.add(new Status(file, caption, trial));
		}
	}

	/**
	 * Holds one row: the file name used to build the path, the display caption, and whether it can
	 * be played without purchase.
	 */
	private class Status {
		private String file, caption;
		private boolean trial;

		public Status(String file, String caption, boolean trial) {
			set(file, caption, trial);
		}

		public void set(String file, String caption, boolean trial) {
			this.file = file;
			this.caption = caption;
			this.trial = trial;
		}

		public String getFile() {
			return this.file;
		}

		public String getCaption() {
			return this.caption;
		}

		public boolean isTrial() {
			return this.trial;
		}
	}

	/*
	 * ビュー情報格納クラス
	 */
	private class ViewHolder {
		TextView tvCaption;
	}

	/**
	 * The spinner cannot be cancelled by the user; tick() dismisses it once the request is no
	 * longer busy.
	 */
	private void showWaitProgress() {
		// 通信切断中表示
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage("通信切断中");
		this.progressDialog.setIndeterminate(false);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	private void hideWaitProgress() {
		// Nulling the field ends the waiting state that tick() checks.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
}
