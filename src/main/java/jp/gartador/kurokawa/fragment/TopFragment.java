/*
 * Builds and drives a home screen fragment. Once the layout is inflated, a thread posts
 * setupLayout and bindFooterButtons to the main looper, and they lay out a slideshow, an optional
 * embedded web page, tappable navigation buttons and a web footer. Flags read in onCreate from the
 * root activity and from the static appConfig and appState pick one of four layouts: permission,
 * compact, a custom layout driven by JSON, or the default five-button layout. The slideshow moves
 * itself forward through a chain of delayed runnables on one Handler, and a touch listener pauses
 * and restarts that chain. loadWebUrl loads the web page with auth headers, a store token or a
 * member ID, and does so again on every resume; onDestroy unhooks listeners and releases views,
 * bitmaps and pending callbacks.
 */
package jp.gartador.kurokawa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.Glide;
import config.LayoutConfig;
import config.ServiceFlags;
import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import jp.gartador.kurokawa.common.fragment.AbstractCommonFragment;
import jp.gartador.kurokawa.common.method.AnalyticsUtils;
import jp.gartador.kurokawa.common.method.CommonUtils;
import jp.gartador.kurokawa.common.method.PageControl;
import jp.gartador.kurokawa.common.method.SlidePagerAdapter;
import jp.gartador.kurokawa.common.method.SlideScroller;

import org.json.JSONException;
import org.json.JSONObject;

import storage.AccountStore;
import utils.ImageLoader;
import utils.ImagePicker;
import widget.NavigationButton;

/**
 * ホーム画面フラグメント
 *
 */
public class TopFragment extends AbstractCommonFragment implements PageControl.OnPageControlListener, Runnable {

	/**
	 * 外部URLを表示するWebView
	 */
	private ScrollWebView webView;

	/**
	 * カスタムWebView
	 *
	 */
	public class ScrollWebView extends WebView {

		/**
		 * Y positions of the two most recent ACTION_MOVE events. They are not reset on
		 * ACTION_DOWN, so the first move of a new gesture is compared with the last move of the
		 * gesture before it.
		 */
		private float lastTouchY;
		private float previousTouchY;

		/**
		 *
		 * @param context
		 */
		public ScrollWebView(Context context) {
			super(context);
		}

		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

			// After any over-scroll the view again asks its parents not to intercept touches, so
			// an enclosing ScrollView does not take over the gesture at the edge by itself;
			// onTouchEvent decides when to hand it back.
			this.requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The action is not masked, so secondary-pointer events match no case. The MOVE case
			// has no break, but it is the last case, so control just leaves the switch.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new gesture is claimed at once so the enclosing ScrollView cannot take the
					// first move. The MOVE branch below may give it back at an edge.
					requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_MOVE:
					previousTouchY = lastTouchY;
					lastTouchY = event.getY();
					// Y growing since the previous move event: the finger drags down and the page
					// scrolls toward its top, so the top edge is checked.
					if (lastTouchY > previousTouchY) {
						// Reads the fragment's webView field, which is this same view once
						// setupWebView has stored it. Example: scrollY is 0 and the finger moves
						// down, so the parents may intercept and the outer ScrollView scrolls
						// instead of the page.
						if (0 >= webView.getScrollY()){
							//dragging down and at top of WebView, don't take focus
							requestDisallowInterceptTouchEvent(false);
						} else{
							//dragging down not at top of WebView, take focus
							requestDisallowInterceptTouchEvent(true);
						}
					} else {
						// Y not growing: the page scrolls toward its bottom, so the bottom edge is
						// checked.
						if(this.getHeight() + webView.getScrollY() >= webView.computeVerticalScrollRange()){
							//dragging up and at bottom of WebView, don't take focus
							requestDisallowInterceptTouchEvent(false);
						} else {
							//dragging up and not at bottom of WebView, take focus
							requestDisallowInterceptTouchEvent(true);
						}
					}
			}
			// The intercept decision only affects the parents. The event is still passed to the
			// WebView's own handling, and its result is returned.
			return super.onTouchEvent(event);
		}
	}

	/**
	 * ナビゲーションバーの共通クリックリスナー
	 *
	 */
	private View.OnClickListener navClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final NavigationButton button = (NavigationButton)view;

			//移動先がない場合
			if (button != null && button.moveType == NavigationButton.MoveType.MOVE_NONE) {
				// A button that has nowhere to go neither animates nor notifies the listener.
				return;
			}

			// buttonAnimation is one Animation shared by every button in this fragment, so this
			// call replaces whatever listener an earlier tap set. The navigation happens when the
			// press animation ends, not at the moment of the tap.
			buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Passes the tapped button itself, so the screen listener reads the
					// destination from that button and not from the view id.
					screenListener.onButtonSelected(screenName, button);
				}
			});

			view.startAnimation(buttonAnimation);
		}
	};

	/**
	 * WEB表示用のクライアント
	 *
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		// The back and forward footer buttons are enabled from the WebView history after every
		// page load. The StateListDrawables built in setupLayout then show the disabled picture
		// for a button whose state_enabled is off.
		@Override
		public void onPageFinished(WebView view, String url) {
			//ページを開き終わったタイミングで履歴の確認ボタンの活性化チェックをする
			if(view.canGoBack()){
				((ImageButton) rootLayout.findViewById(R.id.top_footer_Button1)).setEnabled(true);
			} else {
				((ImageButton) rootLayout.findViewById(R.id.top_footer_Button1)).setEnabled(false);
			}
			if(view.canGoForward()){
				((ImageButton) rootLayout.findViewById(R.id.top_footer_Button2)).setEnabled(true);
			} else {
				((ImageButton) rootLayout.findViewById(R.id.top_footer_Button2)).setEnabled(false);
			}
			// On API levels below KitKat the WebView is raised above its siblings each time a page
			// finishes.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				view.bringToFront();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		// Every certificate error is handled the same way. The load is cancelled without asking
		// the user, and the activity receives a "page_back" request carrying this screen's name.
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			//処理を中止して前の画面に戻る
			handler.cancel();

			activity.sendRequest(screenName, "page_back", null);
		}

		// Returning false lets the WebView load http and https links itself. Every other scheme is
		// handled here, and the final return true keeps the WebView on its current page.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//httpのURLだった場合は、内部ブラウザで対応
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}

			// intent: links are tied to the single package named in the check below. If that
			// package is installed, the link is launched as an intent; if not, the store page for
			// that package opens instead.
			if (url.startsWith("intent:")) {
				if (isAppInstalled("jp.naver.line.android")) {
					try {
						// URI_INTENT_SCHEME tells parseUri to read the intent: URI's fields into
						// an Intent. A URISyntaxException drops the link without any message.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						//ページ側から任意のコンポーネントを起動させない
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Once the explicit component and the selector are cleared, the intent
						// resolves only by action, data and categories, and BROWSABLE is now one
						// of those categories.
						intent.setComponent(null);
						intent.setSelector(null);
						// NEW_TASK is needed because the start may come from outside an activity
						// task flow. SINGLE_TOP reuses the target when it is already on top.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						try {
							// When no activity matches, the ActivityNotFoundException is swallowed
							// and the tap does nothing.
							getActivity().startActivity(intent);
						} catch (ActivityNotFoundException ex) {
						}
					} catch (URISyntaxException e) {
					}
				} else {
					try {
						// The market: URI is tried first. If no app handles market: links, the
						// catch opens the same listing as an http URL in a browser, and that
						// second attempt is not guarded.
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=jp.naver.line.android")));
					} catch (ActivityNotFoundException ex) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
					}
				}
			} else {
				// All other schemes, such as mailto: or tel:, go out as ACTION_VIEW through the
				// WebView's context. Any exception, including a missing handler, is ignored.
				try {
					//それ以外の場合は、外部アプリで開く
					Uri address = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, address);
					view.getContext().startActivity(intent);
				} catch(Exception e) {
					//ここではエラーは出さない
				}
			}
			// Reached for every link that is not http or https, so the WebView itself never tries
			// to load those schemes.
			return true;
		}
	};

	/**
	 * Which of these button fields createButtons fills depends on the layout. The permission
	 * layout fills work, staff and night. The compact layout fills service, member, stamp, column
	 * and news. The default layout fills navTopLeft, stamp, navMidLeft, column and news. The
	 * custom layout fills none; its buttons are found by tag.
	 */
	private NavigationButton navTopLeft;
	private NavigationButton stampButton;
	private NavigationButton navMidLeft;
	private NavigationButton columnButton;
	private NavigationButton newsButton;
	private NavigationButton workButton;
	private NavigationButton nightButton;
	private NavigationButton staffButton;

	/**
	 * サービス一覧ボタン
	 * 会員情報ボタン
	 */
	private NavigationButton serviceButton;
	private NavigationButton memberButton;

	/**
	 * 画面幅
	 */
	private float screenWidth = 0.0F;

	/**
	 * スクリーン解像度スケール
	 */
	float scaleFactor;

	ImageView backgroundImage;

	/**
	 * 画像アップロード用
	 */
	ImageView uploadImage;
	/**
	 * The default upload picture, decoded in setupUploadImage. It is also Glide's placeholder and
	 * the image restored when the user deletes a chosen picture. onDestroy recycles it.
	 */
	Bitmap uploadBitmap;

	/**
	 * コンテンツ
	 */
	RelativeLayout rootLayout;
	/**
	 * Set in onCreate from getActivity(). Most methods here use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	RootActivityImpl activity;
	Resources resources;

	/**
	 *
	 * ボタンアニメーション
	 */
	Animation buttonAnimation;

	/**
	 * The row of dots under the slideshow. It is created only in the non-compact layout when
	 * hasSlideCounter is set and stays null otherwise, which is why the page listeners check it.
	 */
	private PageControl pageControl;

	/**
	 * ViewPager
	 */
	private ViewPager viewPager = null;
	/**
	 * Installed into the ViewPager by reflection in setupSlideshow. It stays null if that lookup
	 * fails, so every caller checks it before setting a duration.
	 */
	SlideScroller pagerScroller;
	private SlidePagerAdapter pagerAdapter;
	/**
	 * Set by the first automatic advance and never cleared in this class. Until it is set, a drag
	 * on the pager does not stop the slideshow.
	 */
	boolean autoSliding = false;
	/**
	 * Set by a drag; the next ACTION_UP restarts the slideshow and clears it.
	 */
	boolean userTouching = false;
	/**
	 * Set when the finger lifts on the last slide. It tells scheduleNextSlide to keep the 100 ms
	 * delay set there for one run; scheduleNextSlide then clears it.
	 */
	boolean wrapAround = false;

	/**
	 * The pager index the next automatic advance moves to.
	 */
	int currentSlide;
	/**
	 * pageCount + 1, which counts the copy of slide 0 that setupSlideshow appends when there are
	 * more than two slides.
	 */
	int slideCount;
	/**
	 * The number of configured slides, from appConfig.getSlides().
	 */
	int pageCount;
	/**
	 * Built on the looper of the thread that creates the fragment. It carries only the slideshow
	 * runnables, and stopSlideshow clears everything queued on it.
	 */
	final Handler handler = new Handler();
	Runnable slideRunnable;
	/**
	 * The delay of the next posted advance. scheduleNextSlide sets it unless wrapAround asks it to
	 * keep the value the touch listener put there.
	 */
	int slideDelay;
	int slideInterval;

	/**
	 * ページ選択リスナー
	 *
	 * ページスクロールが終わったタイミングで発動するリスナー
	 *
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// When the pager comes to rest, the dots follow the current page, but only when the
		// activity's hasPermission flag is off.
		@Override
		public void onPageScrollStateChanged(int state) {

			//ページ選択中状態の場合のみ
			//位置を合わせてre-drawする
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (!activity.hasPermission) {
					if (pageControl != null) {
						pageControl.setSelectedControl(viewPager.getCurrentItem());
					}
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the selected dot equal to the pager index on every page selection.
			if (pageControl != null) {
				pageControl.setSelectedControl(viewPager.getCurrentItem());
			}
		}
	};

	final Handler uiHandler = new Handler();

	//表示するURL
	private String currentUrl;
	/**
	 * The URL setupWebView chose, stored before any member ID is appended. refreshWebView puts
	 * currentUrl back to this value.
	 */
	private String initialUrl = null;

	//仕様によるレイアウト調整の有無
	private boolean isCompactLayout = false;
	/**
	 * Taken from appConfig.footerNavigation. It shows the web footer and changes the bottom margin
	 * of the lowest button.
	 */
	private boolean hasFooterNav = false;
	private boolean useBottomMargin = true;

	//カスタムレイアウト
	private boolean isCustomLayout = false;

	/**
	 * Chooses the extra slide height (44 or 11 units in setupSlideshow) and the gap used to place
	 * custom buttons under the banner.
	 */
	private boolean isNarrowSlide = true;

	//スライドのカウンター表示の有無
	private boolean hasSlideCounter = true;

	/**
	 * Copied from the activity. Outside the custom layout, a member sees the web page instead of
	 * the banner and buttons.
	 */
	private boolean isMember = false;

	/**
	 * The activity's isBusy flag at onCreate time. onResume passes it to runInBackground each
	 * time.
	 */
	private boolean keepState = true;

	//カスタムボタンのタグ一覧
	private List<String> buttonTags;

	//会員IDを付与するURLのキー
	private String urlKeyOne;
	private String urlKeyTwo;
	private String urlKeyThree;
	private boolean hasLoginUrl = false;

	//カスタムレイアウト
	private boolean showTopBanner = true;
	private boolean showLoginBar = false;
	private boolean showButtons = true;
	/**
	 * These scales and offsets apply only when appState.customLayout is set. The defaults, 1.0 for
	 * sizes and 0.0 for offsets, mean full size at the origin.
	 */
	private double slideWidthScale = 1.0;
	private double slideHeightScale = 1.0;
	private double leftOffsetScale = 0.0;
	private double topOffsetScale = 0.0;
	private double webWidthScale = 1.0;
	private double webHeightScale = 1.0;
	private double webLeftScale = 0.0;
	private double webTopScale = 0.0;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Reads layout flags once per fragment instance; later changes to appState or appConfig
	 * apply only to a new instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used as the sender name in every screenListener call and activity request from this
		// fragment.
		screenName = "TopFragment";

		//ルートアクティビティ
		activity = (RootActivityImpl)getActivity();

		//リソースオブジェクトの準備
		resources = getActivity().getResources();

		//画面幅を取得
		screenWidth = activity.getDensityScale();

		// Product of the activity's two touch-start values. Layout code multiplies fixed unit
		// sizes by it; for example, with a product of 1.5, 620 units become a 930 px margin.
		// Several methods compute the same product again under the local name btnPer.
		scaleFactor = activity.getTouchStartY() * activity.getTouchStartX();

		if (activity != null) {

			// The busy flag and call counter are reset here and reset again in onResume.
			activity.resetBusyFlag();

			Bundle bundle = getArguments();
			activity.callCount = 0;
			// Navigation types come from the arguments when there are any. Bundle.getInt returns 0
			// for a missing key, so an argument bundle without these keys sets both to 0.
			if (bundle != null ) {
				if (activity.navigationBar != null) {
					leftNavigation = bundle.getInt("LEFT_NAVIGATION");
					activity.navigationBar.setLeftNavigation(leftNavigation);
					activity.navigationBar.setLeftNavigationIcon(leftNavigation);
					rightNavigation = bundle.getInt("RIGHT_NAVIGATION");
					activity.navigationBar.setRightNavigation(rightNavigation);
					activity.navigationBar.setRightNavigationIcon(rightNavigation);
				}
			}

			// Switches the main fragment display on only if the footer tabs exist and the activity
			// is not already finishing.
			if (activity.footerTabs != null) {
				if (!activity.isFinishing()) {
					activity.toggleMainFragment(true);
				}
			}

			keepState = activity.isBusy;

			isMember = activity.isMember;
			useBottomMargin = activity.useBottomMargin;

			// The compact footer setting forces the bottom margin on, overriding useBottomMargin.
			if (RootActivityImpl.appConfig.compactFooter) {
				useBottomMargin = true;
				isCompactLayout = true;
			}
			// Turns on the web footer, which setupLayout builds when isCompactLayout or
			// hasFooterNav is set.
			if (RootActivityImpl.appConfig.footerNavigation) {
				hasFooterNav = true;
			}

			// The custom layout copies every visibility flag and scale from appState. Outside it,
			// membership only hides the banner and buttons; setupLayout shows the web page from
			// isMember directly.
			isCustomLayout = RootActivityImpl.appState.customLayout;
			if (isCustomLayout) {
				showTopBanner = RootActivityImpl.appState.topBannerVisible;
				showLoginBar = RootActivityImpl.appState.webVisible;
				showButtons = RootActivityImpl.appState.buttonsVisible;
				slideWidthScale = RootActivityImpl.appState.slideWidthScale;
				slideHeightScale = RootActivityImpl.appState.slideHeightScale;
				leftOffsetScale = RootActivityImpl.appState.slideLeftScale;
				topOffsetScale = RootActivityImpl.appState.slideTopScale;
				isNarrowSlide = RootActivityImpl.appState.narrowSlide;
				hasSlideCounter = RootActivityImpl.appState.slideCounterVisible;
				webWidthScale = RootActivityImpl.appState.webWidthScale;
				webHeightScale = RootActivityImpl.appState.webHeightScale;
				webLeftScale = RootActivityImpl.appState.webLeftScale;
				webTopScale = RootActivityImpl.appState.webTopScale;
			} else {
				if (isMember) {
					showTopBanner = false;
					showButtons = false;
				}
			}
		}

	}

	/**
	 * Directories are set up before the container check, so this runs even when no view is
	 * returned.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		//ディレクトリをセットアップする
		activity.setupDirectories(activity.appId, AccountStore.getInstance(getContext()).getDirectoryName(activity.appId));

		//コンテナが渡されていない場合はスルー
		if (container == null) {
			// With no container, nothing is inflated and the setup thread is not started.
			return null;
		}

		/*
		 * ルートレイアウトが生成されている場合は、
		 * ParentViewから自身を削除した後に、
		 * 保持しているルートレイアウトを表示する
		 */
		if (rootLayout != null) {

			//ルートレイアウトの親を取得
			ViewGroup rootGroup = (ViewGroup)rootLayout.getParent();

			//nullじゃなければ自身を削除
			if (rootGroup != null) {
				rootGroup.removeView(rootLayout);
			}

			// A kept layout is returned without running setup again, so the slideshow, web view
			// and buttons built earlier remain. onDestroy sets rootLayout to null, so a new
			// instance builds everything afresh.
			return rootLayout;
		}

		/*
		 * 初回生成時のみの処理
		 * - ルートのレイアウトをINFLATEする
		 * - カスタムボタン用のアニメーションを準備する
		 */
		//レイアウト生成
		rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(
				R.layout.fragment_top, null);

		//ボタンアニメーションを設定
		buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

		// The thread only posts to the main looper, so the real build runs on the main thread
		// after this method has returned the inflated layout.
		new Thread(this).start();

		// A pending notification is handled once. The database-created flag is set before the deep
		// link is processed, so later onCreateView calls skip this block.
		if (!AccountStore.getInstance(activity).getPendingNotification(activity.appId).isEmpty()
				&& !AccountStore.getInstance(activity).isDatabaseCreated()) {

			AccountStore.getInstance(activity).setDatabaseCreated(true);

			//ディープリンクを開く
			if(activity.deepLinkPending) {
				activity.processPendingItems();
			}
		}

		//生成したレイアウトを返す
		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		//ディレクトリをセットアップする
		activity.setupDirectories(activity.appId, AccountStore.getInstance(getContext()).getDirectoryName(activity.appId));

		if (activity != null) {

			//最上段へ強制遷移
			ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
			// Each resume starts the home screen scrolled to the top.
			scrollView.fullScroll(ScrollView.FOCUS_UP);

			//ディープリンクのフラグ：落とす
			activity.deepLinkPending = false;

			activity.resetBusyFlag();

			// A member request is sent on every resume, not only the first.
			activity.sendMemberRequest();

			// Clears the activity's per-screen flags for this screen. onDestroyView sets
			// finishOnBack back to false.
			activity.finishOnBack = true;
			activity.isPermissionGranted = false;
			activity.isOverlayShown = false;
			activity.callCount = 0;

			if (activity.navigationBar != null) {
				// A negative left type means no left button, and type 0 is set instead.
				if (leftNavigation >= 0) {
					activity.navigationBar.showNavigation(leftNavigation, 0);
					activity.navigationBar.showNavigationIcon(leftNavigation, 0);
				} else {
					activity.navigationBar.setLeftNavigation(0);
					activity.navigationBar.setLeftNavigationIcon(0);
				}
				// The configured right button appears only when the tabs are visible and this is
				// not the first launch. Otherwise the fixed right type 4 is used, and a negative
				// right type gives 0.
				if (rightNavigation >= 0) {
					if (activity.isTabsVisible && !activity.isFirstLaunch) {
						activity.navigationBar.showNavigation(rightNavigation, 1);
						activity.navigationBar.showNavigationIcon(rightNavigation, 1);
					} else {
						activity.navigationBar.setRightNavigation(4);
						activity.navigationBar.setRightNavigationIcon(4);
					}
				} else {
					activity.navigationBar.setRightNavigation(0);
					activity.navigationBar.setRightNavigationIcon(0);
				}

				// Called only when a navigation bar exists.
				activity.runInBackground(keepState);
			}

			if (activity.footerTabs != null) {
				// With the footer navigation the main fragment is switched off. Otherwise a
				// "HOME," navigation item is added and the switch follows useBottomMargin.
				if (hasFooterNav) {
					activity.toggleMainFragment(false);
				} else {
					activity.addNavigationItem("HOME,", null);
					activity.toggleMainFragment(useBottomMargin);
				}
			}

			activity.isErrorVisible = false;

			//Google Analytics
			AnalyticsUtils.sendScreenView(activity.getFirebaseAnalytics(),
					getString(R.string.ga_top), getClass().getName());
		}

		// The page loads again on every resume, so a member ID that has changed is applied. On the
		// first resume the web view may not exist yet, since setupLayout runs in a later posted
		// task.
		if (webView != null) {
			loadWebUrl();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {

		// Cleared before teardown; onResume sets it again.
		activity.finishOnBack = false;

		super.onDestroyView();

		// The kept layout is detached from its parent so the next onCreateView on this instance
		// can attach it again.
		if (rootLayout != null) {
			//ViewGroupから自身を削除
			ViewGroup rootGroup = (ViewGroup)rootLayout.getParent();
			if (rootGroup != null) {
				rootGroup.removeView(rootLayout);
			}
		}
	}

	/**
	 * Releases everything in a fixed order: web view, images, page control, buttons, pager,
	 * pending slideshow callbacks, and finally the root layout.
	 */
	@Override
	public void onDestroy() {

		//Web表示
		if (webView != null) {
			// Loading stops and both clients are detached before destroy, so no callback reaches
			// this fragment during teardown.
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		if (webViewClient != null) {
			// The listener fields are set to null so they no longer reference this fragment's
			// views.
			webViewClient = null;
		}

		//バックグラウンド画像
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

		//カスタム画像
		if (uploadImage != null) {
			uploadImage.setOnClickListener(null);
			uploadImage.setImageDrawable(null);
			uploadImage.setBackgroundDrawable(null);
			uploadImage = null;
		}
		// Safe to recycle here only because the ImageView that showed it was cleared just above.
		if (uploadBitmap != null) {
			uploadBitmap.recycle();
			uploadBitmap = null;
		}

		//ページコントロール
		if (pageControl != null) {
			pageControl.release();
			pageControl = null;
		}

		//各種ボタン
		if (navTopLeft != null) {
			navTopLeft.setOnClickListener(null);
			navTopLeft.release();
			navTopLeft = null;
		}
		if (stampButton != null) {
			stampButton.setOnClickListener(null);
			stampButton.release();
			stampButton = null;
		}
		if (navMidLeft != null) {
			navMidLeft.setOnClickListener(null);
			navMidLeft.release();
			navMidLeft = null;
		}
		if (columnButton != null) {
			columnButton.setOnClickListener(null);
			columnButton.release();
			columnButton = null;
		}
		if (newsButton != null) {
			newsButton.setOnClickListener(null);
			newsButton.release();
			newsButton = null;
		}
		// Cleared only after every button that used it has been unhooked.
		if (navClickListener != null) {
			navClickListener = null;
		}

		if (workButton != null) {
			workButton.setBackgroundDrawable(null);
			workButton.release();
			workButton = null;
		}
		if (nightButton != null) {
			nightButton.setBackgroundDrawable(null);
			nightButton.release();
			nightButton = null;
		}
		if (staffButton != null) {
			staffButton.setBackgroundDrawable(null);
			staffButton.release();
			staffButton = null;
		}

		if (serviceButton != null) {
			serviceButton.setBackgroundDrawable(null);
			serviceButton.release();
			serviceButton = null;
		}

		if (memberButton != null) {
			memberButton.setBackgroundDrawable(null);
			memberButton.release();
			memberButton = null;
		}

		//ViewPager
		if (pagerScroller != null) {
			pagerScroller = null;
		}
		if (pagerAdapter != null) {
			pagerAdapter.release();
			pagerAdapter = null;
		}
		if (viewPager != null) {
			viewPager.setOnTouchListener(null);
			viewPager.setOnPageChangeListener(null);
			viewPager.setAdapter(null);
			viewPager = null;
		}
		if (pageChangeListener != null) {
			pageChangeListener = null;
		}
		// Every advance posts a new runnable and stores it in slideRunnable, so removing the
		// latest one ends the self-rescheduling chain.
		if (slideRunnable != null) {
			handler.removeCallbacks(slideRunnable);
			slideRunnable = null;
		}

		//ルートレイアウト
		if (rootLayout != null) {
			rootLayout.setBackgroundDrawable(null);
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		// super.onDestroy runs only after all views and callbacks are released.
		super.onDestroy();

		//データロードフラグをリセットする
		RootActivityImpl.dataLoaded = false;
	}

	/**
	 * Runs on the thread started in onCreateView. It only creates a main-looper Handler and posts
	 * the build, and any exception while posting is ignored.
	 */
	@Override
	public void run() {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {

					// If the fragment has left its activity by the time the task runs, setup is
					// skipped and the inflated layout stays empty.
					if( isDetached() || getActivity() == null ) {
						return;
					}

					// setupLayout must run first, because it creates the web view that
					// bindFooterButtons needs; bindFooterButtons returns early when there is none.
					setupLayout();

					bindFooterButtons();

					activity.showProgress(false);

					// Top items are requested only after the activity reports its data as loaded.
					// The request always carries the single id "1".
					if (activity.isDataLoaded) {
						List<String> listTops = Arrays.asList("1");
						requestTopItems(getActivity(), listTops);
					}
				}
			});

		} catch(Exception e) {
			//処理なし
		}
	}

	/**
	 * For a BACK key press, the page goes back if it has history and the event is consumed.
	 * Otherwise the activity finishes and false is returned. Every other key returns false.
	 */
	private boolean handleKeyBack(View view, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack() == true) {
				webView.goBack();
				return true;
			} else {
				activity.finish();
			}
		}
		return false;
	}

	/**
	 * Checks in order and stops at the first match: an exact auth URL gets client headers; the
	 * store-token case gets a token header; a member gets the ID appended; a plain load follows.
	 */
	private void loadWebUrl() {


		// Nothing is loaded while no URL has been chosen.
		if (currentUrl == null || currentUrl.equals("")) {
			return;
		}

		//クライアント認証用ヘッダー項目の設定
		String authBaseUrl = RootActivityImpl.appConfig.getAuthUrl();
		// The comparison is exact, so an auth URL with an extra query string takes the later
		// branches.
		if (currentUrl.equals(authBaseUrl)) {

			String clientId = RootActivityImpl.appConfig.getClientId();
			String clientSecret = RootActivityImpl.appConfig.getClientSecret();
			Map<String, String> authMap = new HashMap<String, String>();
			authMap.put("X-Pallet-Client-Id", clientId);
			authMap.put("X-Pallet-Client-Secret", clientSecret);

			webView.loadUrl(currentUrl, authMap);
			return;
		}

		//ストアトークン用ヘッダーの設定
		if (RootActivityImpl.appConfig.isStoreTokenEnabled() && hasLoginUrl) {
			// An empty token is still sent as the header value, and in that case the member ID is
			// also added to the URL before the load.
			String key = AccountStore.getInstance(getContext()).getStoreToken(activity.appId);
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("X-BizPalletStore-Token", key);

			if ("".equals(key)) {
				appendMemberId();
			}

			webView.loadUrl(currentUrl, postParams);
			return;
		}

		// Applies only when the activity reports a member.
		if (activity.hasMember) {
			// An empty member ID goes through appendMemberId, which appends nothing without an ID.
			if (RootActivityImpl.userInfo.getMemberId().equals("")) {
				appendMemberId();
			} else {
				// Zero-pads the numeric member ID to seven digits, so "123" becomes "0000123".
				// Integer.valueOf throws NumberFormatException for a non-numeric ID, and nothing
				// here catches it.
				String formatMemberId = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getMemberId()));

				if (!currentUrl.contains("&members")) {
					currentUrl = currentUrl + "&members=" + formatMemberId;
				}
			}
		}

		// Reached when no headers are needed. Any member ID is already part of currentUrl.
		webView.loadUrl(currentUrl);

		return;
	}

	/**
	 * フッターボタンの操作設定
	 */
	private void bindFooterButtons() {
		// Without a web view the four footer buttons get no click listeners.
		if (webView == null) {
			return;
		}
		//戻る
		((ImageButton)rootLayout.findViewById(R.id.top_footer_Button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goBack();
			}
		});
		//進む
		((ImageButton)rootLayout.findViewById(R.id.top_footer_Button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goForward();
			}
		});
		//表示中のページを外部アプリで開く
		((ImageButton)rootLayout.findViewById(R.id.top_footer_Button3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens whatever page the WebView shows now, not the initial URL.
				Uri address = Uri.parse(webView.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, address);
				startActivity(intent);
			}
		});
		//再読み込み
		((ImageButton)rootLayout.findViewById(R.id.top_footer_Button4)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		});
	}


	/**
	 * Request code 1 matches startActivityForResult in setupUploadImage. resultCode is not
	 * checked, so a cancelled pick with null data throws inside the try and is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//画像取得
		if (requestCode == 1) {
			try {
				//URI取得
				Uri uri = data.getData();

				//画像パス取得
				String path = CommonUtils.getPathFromUri(getContext(), uri, getContext().getContentResolver());
				// When the URI cannot be turned into a file path, the picture and the saved path
				// stay as they were.
				if (path == null) {
					return;
				}

				//ビットマップ取得
				Bitmap b = ImageLoader.decodeFile(path);
				//ビットマップをImageViewに貼り付け
				uploadImage.setImageBitmap(b);
				//パスを保存
				AccountStore.getInstance(getActivity()).setUploadImagePath(path);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * スライドショーの次ページ開始
	 *
	 */
	public void scheduleNextSlide(final ViewPager pager) {
		// Each call builds a new runnable that advances the pager once and then calls this method
		// again. The chain goes on until stopSlideshow or onDestroy removes the pending callback.
		this.slideRunnable = new Runnable() {
			@Override
			public void run() {

				autoSliding = true;

				int currentPage = pager.getCurrentItem();

				// For more than two slides this equals the adapter's page count including the copy
				// of slide 0. With two slides the adapter has only two pages and the count is not
				// used.
				slideCount = pageCount + 1;
				// Two slides alternate: each run shows currentSlide and then increments it, and
				// the value 2 wraps to 0, giving pages 0, 1, 0, 1 with a 500 ms scroll.
				if (pageCount == 2) {
					if (currentSlide == pageCount) {
						currentSlide = 0;
					}
					if (pagerScroller != null) pagerScroller.setScrollDuration(500);
					pager.setCurrentItem(currentSlide++, true);
					pager.setOnPageChangeListener(pageChangeListener);

				} else {
					// Resyncs after a manual swipe. If the pager is ahead of the target (and not
					// on the copy page) or more than one behind, the next target becomes
					// currentPage + 1. Example: pageCount 4, target 2, user on page 3 gives a
					// target of 4.
					if (currentPage > currentSlide && currentPage != slideCount - 1 || currentPage < currentSlide - 1) {
						currentSlide = currentPage + 1;
					}
					// On the copy page the duration is 0, so the move to index 0 is an instant
					// jump to an identical picture.
					if (currentPage == slideCount - 1) {
						if (pagerScroller != null) pagerScroller.setScrollDuration(0);
					} else {
						if (pagerScroller != null) pagerScroller.setScrollDuration(500);
					}
					pager.setCurrentItem(currentSlide, true);
					pager.setOnPageChangeListener(pageChangeListener);

					// Example with three slides, so pages 0, 1, 2 and the copy at 3: the targets
					// run 1, 2, 3, then 4 reaches slideCount and wraps to 0 with a duration of 0,
					// so the next run jumps from the copy back to page 0.
					currentSlide++;
					if (currentSlide >= slideCount) {

						if (pagerScroller != null) pagerScroller.setScrollDuration(0);

						currentSlide = 0;
					}
				}
				scheduleNextSlide(pager);
			}
		};

		//スライド遅延の設定
		if (!wrapAround) {
			// currentSlide is 0 on the first run and again after each wrap. So the jump back from
			// the copy page also waits 550 ms, and the move after it waits the full interval.
			slideDelay = currentSlide == 0 ? 550 : activity.slideInterval;
		}
		wrapAround = false;
		// The first slide waits 550 ms and later slides activity.slideInterval ms; a restart after the
		// user lifts the finger on the last slide keeps the delay set there.
		handler.postDelayed(slideRunnable, slideDelay);
	}

	/**
	 * Auto SlideTimerのストップ
	 *
	 */
	public void stopSlideshow() {
		// With a null token every callback and message on this handler is removed. Only slideshow
		// runnables are posted to it here.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * スライドショー用のページコントロールの設定
	 */
	private void setupPageControl() {
		// One dot is added per configured slide, so the copy of slide 0 used for wrapping has no
		// dot. The control is centred at the top of the frame that holds the pager.
		LinearLayout frame = (LinearLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.top_image_frame);

		//ページコントロールの生成
		pageControl = new PageControl(getActivity());

		//イベントリスナーの登録
		pageControl.setOnPageControlListener(this);

		//コントロールを加える
		int count = RootActivityImpl.appConfig.getSlides().size();
		for (int index = 0; index < count; index++) {
			pageControl.addControl();
		}

		//ページコントロールのレイアウトオブジェクトを設定する
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imgParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		pageControl.setLayoutParams(imgParams);

		//スクリーンへ追加
		frame.addView(pageControl);
	}

	@Override
	public void onPageControlSelected(int position) {
		//選択されたコントロールの位置でスライドを変更
		viewPager.setCurrentItem(position - 1);
	}

	/**
	 * レイアウトセットアップ
	 *
	 */
	private void setupLayout() {

		// The compact layout always builds the background, upload picture, buttons, images,
		// listeners and slideshow in this order, and has no web view and no footer setup.
		if (activity.isCompact) {

			LinearLayout topLayout = (LinearLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
					.findViewById(R.id.top_image_frame);
			topLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));

			//背景
			applyHomeBackground();

			//アップロードイメージのセットアップ
			setupUploadImage();

			//各種ボタンの作成
			createButtons();

			//各種ボタンの画像を表示させる
			applyButtonImages();

			//リスナー登録
			setButtonListeners();

			//スライドショーの設定
			setupSlideshow();

		} else {

			LinearLayout top = (LinearLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1)).
					findViewById(R.id.top_image_frame);

			// The banner shows when the custom layout asks for it, or outside the custom layout
			// for non-members.
			if (showTopBanner || (!isCustomLayout && !isMember)) {
				//スライドショーの設定
				setupSlideshow();

				if (hasSlideCounter) {
					setupPageControl();
				}
				int padTop = 0;
				int padLeft = 0;
				// Offsets apply only in the custom layout, and the top offset only when its layout
				// type is "free". Example: zoom 1800, scaleFactor 1.5, with bottom margin gives
				// 1800 − 300 = 1500, and a topOffsetScale of 0.1 gives 150 px.
				if (RootActivityImpl.appState.customLayout) {
					padLeft = (int)(activity.getDensityScale() * leftOffsetScale);
					if (RootActivityImpl.appState.layoutType.equals("free")) {
						double bottomTweak;
						if (useBottomMargin) {
							// ホームBottom有り
							bottomTweak = activity.getZoomScale() - (200 * scaleFactor);
						} else {
							bottomTweak = activity.getZoomScale();
						}
						padTop = (int)(bottomTweak * topOffsetScale);
					}
				}

				FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lParam.topMargin = padTop;
				lParam.leftMargin = padLeft;

				top.setLayoutParams(lParam);
			} else {
				// With no banner the whole frame is removed from layout, and the page control and
				// pager are not set up.
				top.setVisibility(View.GONE);
			}

			//WEBViewで外部ページ表示
			if (showLoginBar || (!isCustomLayout && isMember)) {
				//WEBの準備
				setupWebView();
			}

			//背景の表示
			applyHomeBackground();

			//ボタン表示の必要がある場合のみ生成
			if (showButtons || (!isCustomLayout && !isMember)) {

				//各種ボタンの作成
				createButtons();

				//各種ボタンへ画像を貼り付け
				if (isCustomLayout) {
					// The custom layout places its buttons from the JSON definition. createButtons
					// returns early in this layout, so none of the fixed button fields exist.
					buildDynamicButtons();
				} else {
					applyButtonImages();
				}

				//各ボタンのリスナー登録
				setButtonListeners();
			}


			//下部のナビゲーション設定
			if (isCompactLayout || hasFooterNav) {
				// Each footer picture is decoded from the common image directory under "web/".
				// Back and next also get a disabled picture.
				ImageButton bkButton = (ImageButton)rootLayout.findViewById(R.id.top_footer_Button1);
				Bitmap bkBitmap = ImageLoader.decodeFile(new File(
						AccountStore.getInstance(activity.getApplicationContext()).getCommonImageDirectory()
								+ "web/homepage_controll_back.png").getAbsolutePath());
				BitmapDrawable bkImage = new BitmapDrawable(resources, bkBitmap);
				//disabled
				Bitmap bkdBitmap = ImageLoader.decodeFile(new File(
						AccountStore.getInstance(activity.getApplicationContext()).getCommonImageDirectory()
								+ "web/homepage_controll_back_disabled.png").getAbsolutePath());
				BitmapDrawable bkdImage = new BitmapDrawable(resources, bkdBitmap);
				StateListDrawable bkState = new StateListDrawable();
				bkState.addState(new int[]{android.R.attr.state_enabled}, bkImage);
				// The negative attribute matches the state without enabled, so the disabled
				// picture shows whenever onPageFinished turns the button off. Out and reload have
				// only an enabled state.
				bkState.addState(new int[]{-android.R.attr.state_enabled}, bkdImage);
				bkButton.setImageDrawable(bkState);

				ImageButton nextButton = (ImageButton)rootLayout.findViewById(R.id.top_footer_Button2);
				Bitmap nextBitmap = ImageLoader.decodeFile(new File(
						AccountStore.getInstance(activity.getApplicationContext()).getCommonImageDirectory()
								+ "web/homepage_controll_next.png").getAbsolutePath());
				BitmapDrawable nextImage = new BitmapDrawable(resources, nextBitmap);
				//disabled
				Bitmap nextdBitmap = ImageLoader.decodeFile(new File(
						AccountStore.getInstance(activity.getApplicationContext()).getCommonImageDirectory()
								+ "web/homepage_controll_next_disabled.png").getAbsolutePath());
				BitmapDrawable nextdImage = new BitmapDrawable(resources, nextdBitmap);
				StateListDrawable nextState = new StateListDrawable();
				nextState.addState(new int[]{android.R.attr.state_enabled}, nextImage);
				nextState.addState(new int[]{-android.R.attr.state_enabled}, nextdImage);
				nextButton.setImageDrawable(nextState);

				ImageButton outButton = (ImageButton)rootLayout.findViewById(R.id.top_footer_Button3);
				Bitmap outBitmap = ImageLoader.decodeFile(new File(
						AccountStore.getInstance(activity.getApplicationContext()).getCommonImageDirectory()
								+ "web/homepage_controll_out.png").getAbsolutePath());
				BitmapDrawable outImage = new BitmapDrawable(resources, outBitmap);
				StateListDrawable outState = new StateListDrawable();
				outState.addState(new int[]{android.R.attr.state_enabled}, outImage);
				outButton.setImageDrawable(outState);

				ImageButton reloadButton = (ImageButton)rootLayout.findViewById(R.id.top_footer_Button4);
				Bitmap reloadBitmap = ImageLoader.decodeFile(new File(
						AccountStore.getInstance(activity.getApplicationContext()).getCommonImageDirectory()
								+ "web/homepage_controll_reload.png").getAbsolutePath());
				BitmapDrawable reloadImage = new BitmapDrawable(resources, reloadBitmap);
				StateListDrawable reloadState = new StateListDrawable();
				reloadState.addState(new int[]{android.R.attr.state_enabled}, reloadImage);
				reloadButton.setImageDrawable(reloadState);

				LinearLayout footer = (LinearLayout)rootLayout.findViewById(R.id.top_footer);

				//compactLayoutのときはマージンを加味したlayoutの調整を行う
				if (isCompactLayout) {
					// The footer is 50 dp high and sits above the footer tabs by the tab height
					// minus a 15 dp overlap. Example at density 3 with 168 px tabs: height 150 px,
					// bottom margin 168 − 45 = 123 px.
					int footerOverlap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
					int dpHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
					RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, dpHeight);
					footerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					footerLayout.bottomMargin = (int)activity.footerTabs.getFooterHeight() - footerOverlap;
					footer.setLayoutParams(footerLayout);
				} else {
					int dpValue = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
					RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, dpValue);
					footerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					footer.setLayoutParams(footerLayout);
				}
			} else {
				// Without the compact or footer-navigation options, the footer is hidden and its
				// buttons are never shown.
				LinearLayout footer = (LinearLayout)rootLayout.findViewById(R.id.top_footer);
				footer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 各ボタンのリスナー登録
	 */
	private void setButtonListeners() {
		// The listener set follows the same branch order as createButtons. For the branch to find
		// its buttons, both methods must see the same permission and compact flags.
		Button button = null;
		// Each listener here starts the shared press animation and navigates only when it ends.
		// Work and night open their activity URLs in "move_web".
		if (activity.hasPermission) {
			workButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle b = new Bundle();
							b.putString("MOVE_URL", activity.workUrl);
							screenListener.moveScreen(screenName, "move_web", b);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			staffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// Staff additionally applies the order state from appConfig before
							// opening its URL.
							applyOrderState(RootActivityImpl.appConfig);
							Bundle b = new Bundle();
							b.putString("MOVE_URL", activity.staffUrl);
							screenListener.moveScreen(screenName, "move_web", b);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			button = nightButton;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle b = new Bundle();
							b.putString("MOVE_URL", activity.nightUrl);
							screenListener.moveScreen(screenName, "move_web", b);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
		} else if (activity.isCompact) {

			serviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// Member data is reset before the member-info request is sent and the
							// screen moves on.
							RootActivityImpl.userInfo.reset();
							screenListener.sendRequest(screenName, "get_zuttoride_member_info", null);
							screenListener.moveScreen(screenName, "move_loadservice", null);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});

					view.startAnimation(buttonAnimation);
				}
			});
			memberButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							RootActivityImpl.userInfo.reset();
							screenListener.moveScreen(screenName, "move_zuttoride_login", null);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			stampButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							screenListener.moveScreen(screenName, "move_stamp", null);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});

			columnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle b = new Bundle();
							b.putString("MOVE_URL", resources.getString(R.string.zuttoride_column_url));
							screenListener.moveScreen(screenName, "move_web", b);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});

			button = newsButton;

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							screenListener.moveScreen(screenName, "move_news", null);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationStart(Animation arg0) {
						}
					});
					view.startAnimation(buttonAnimation);
				}
			});

		} else if (isCustomLayout) {
			FrameLayout topLayout = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
					.findViewById(R.id.top_frame);
			// The tags come from buildDynamicButtons, which setupLayout calls just before this, so
			// each tag names a button already added to top_frame.
			for (String tagName : buttonTags) {
				NavigationButton btn = (NavigationButton)topLayout.findViewWithTag(tagName);
				btn.setOnClickListener(navClickListener);
			}
		} else {
			//動的ボタンのリスナーを設定
			navTopLeft.setOnClickListener(navClickListener);
			// All five default buttons share navClickListener, which reads each destination from
			// the button type set in applyButtonImages.
			stampButton.setOnClickListener(navClickListener);
			navMidLeft.setOnClickListener(navClickListener);
			columnButton.setOnClickListener(navClickListener);
			newsButton.setOnClickListener(navClickListener);
		}
	}

	/**
	 * カスタムボタンの作成
	 */
	private void buildDynamicButtons() {

		// Buttons are read as "button1", "button2" and so on, and the loop stops at the first
		// missing index. Example: button1, button2 and button4 produce only the first two.
		FrameLayout topLayout = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.top_frame);

		// The list is cleared and then replaced, so tags from an earlier build do not stay.
		if (buttonTags != null) {
			if (buttonTags.size() > 0) {
				buttonTags.clear();
			}
		}
		buttonTags = new ArrayList<String>();

		// i is the JSON index. btnSize and buttonCode keep track of the button with the largest
		// top margin.
		int i = 1;
		int btnSize = 0;
		String buttonCode = "";
		try {
			int btnPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			//ボタン定義をJSONから取得
			JSONObject button = RootActivityImpl.appState.buttonLayout;

			//ボタンの作成
			while (button.has("button" + String.valueOf(i))) {

				//ボタンコード取得
				String buttonId = button.getJSONObject("button" + String.valueOf(i)).getString("type");
				double buttonLeft = button.getJSONObject("button" + String.valueOf(i)).getDouble("x_position");
				double buttonTop = button.getJSONObject("button" + String.valueOf(i)).getDouble("y_position");
				// A missing or null "top_visible" counts as visible. A present value decides by
				// itself, and a hidden entry is skipped without ending the loop.
				boolean buttonIsHere = button.getJSONObject("button" + String.valueOf(i)).isNull("top_visible");
				if (!buttonIsHere) {
					buttonIsHere = button.getJSONObject("button" + String.valueOf(i)).getBoolean("top_visible");
				}
				if (!buttonIsHere) {
					i++;
					continue;
				}
				// A ",false" or ",true" suffix is stripped from the type, so "X,true" becomes "X"
				// before setButtonType.
				if (buttonId.contains(",false")) {
					buttonId = buttonId.replace(",false","");
				}
				if (buttonId.contains(",true")) {
					buttonId = buttonId.replace(",true","");
				}

				//ボタンオブジェクトの生成、画像のセット
				NavigationButton dynamicButton = new NavigationButton(getActivity());
				// The tag is the JSON key, which setButtonListeners and the bottom-margin step
				// below use to find the button again.
				dynamicButton.setButtonType(buttonId, NavigationButton.Placement.NAVIGATION_TOP);
				dynamicButton.setTag("button" + String.valueOf(i));

				FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				buttonParam.gravity = Gravity.TOP;


				// In a non-free layout with a banner or a web view, the button goes below them.
				// Example with both shown, scaleFactor 1.5, zoom 1800 and y 0.5: 930 + 1800 − 300
				// + 333 = 2763 px.
				if (LayoutConfig.getInstance(getActivity()).getLayoutStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE
						&& (showTopBanner || showLoginBar)) {
					if (showTopBanner && showLoginBar) {
						buttonParam.topMargin = (int)(scaleFactor * 620) + (int)activity.getZoomScale()
								- (int)(scaleFactor * 200) +
								(int)(scaleFactor * 445 * buttonTop);

					} else if (!showTopBanner) {
						buttonParam.topMargin = (int)activity.getZoomScale()
								- (int)(scaleFactor * 200) +
								(int)(scaleFactor * 445 * buttonTop);
					} else {
						double holderTweak;
						float spaceTweak;
						// holderTweak is the same in all three branches. Only the gap differs: 74
						// units when narrow with a counter, 33 when exactly one of the two holds,
						// and 11 when neither does.
						if (isNarrowSlide && hasSlideCounter) {
							holderTweak = scaleFactor * 536 * slideHeightScale;
							spaceTweak = 74f;
						} else if (!isNarrowSlide && hasSlideCounter || isNarrowSlide && !hasSlideCounter) {
							holderTweak = scaleFactor * 536 * slideHeightScale;
							spaceTweak = 33f;
						} else {
							holderTweak = scaleFactor * 536 * slideHeightScale;
							spaceTweak = 11f;
						}
						// The range spread over y_position is 445 units with the bottom margin and
						// 645 without it.
						double buttonBear = scaleFactor * (useBottomMargin ? 445 : 645);
						buttonParam.topMargin = (int)(holderTweak + spaceTweak * scaleFactor)
								+ (int)(buttonBear * buttonTop);
					}
				} else if (isCompactLayout) {
					// Free or plain layouts spread y_position over the zoom height, less 200 units
					// unless the bottom margin is off. Example: zoom 1800, scaleFactor 1.5, y 0.5
					// gives (1800 − 300) × 0.5 = 750 px.
					buttonParam.topMargin = (int)((activity.getZoomScale() - (scaleFactor * 200)) * buttonTop);
				} else if (!useBottomMargin) {
					buttonParam.topMargin = (int)(activity.getZoomScale() * buttonTop);
				} else {
					buttonParam.topMargin = (int)((activity.getZoomScale() - (scaleFactor * 200)) * buttonTop);
				}
				// x_position is a fraction of the activity's density scale. Example: 1080 × 0.25
				// gives a left margin of 270 px.
				buttonParam.leftMargin = (int)(activity.getDensityScale() * buttonLeft);
				buttonParam.bottomMargin = btnPadding;

				dynamicButton.setLayoutParams(buttonParam);

				topLayout.addView(dynamicButton);
				// The strictly larger check keeps the earlier button on a tie. A button with a top
				// margin of 0 is never chosen, since btnSize starts at 0.
				if (btnSize < buttonParam.topMargin) {
					btnSize = buttonParam.topMargin;
					buttonCode = "button" + String.valueOf(i);
				}
				buttonTags.add("button" + String.valueOf(i));
				i++;
			}

			// When no visible button sits below the top edge, no bottom margin is adjusted.
			if (buttonCode.length() == 0) {
				return;
			}

			//最も下のボタンに下部マージンを設定
			Button btn = (NavigationButton)topLayout.findViewWithTag(buttonCode);
			FrameLayout.LayoutParams paramLayout = (FrameLayout.LayoutParams)btn.getLayoutParams();
			// The lowest button gets a bottom margin so the scroll content ends above the footers.
			// Example for the compact layout at density 3 with 168 px tabs: 168 + (150 − 45) = 273
			// px.
			if (isCompactLayout) {
				int footerOverlap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
				int dpHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				paramLayout.bottomMargin = (int)activity.footerTabs.getFooterHeight() + (dpHeight - footerOverlap);
			} else if (hasFooterNav) {
				paramLayout.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			} else if (!useBottomMargin) {
				paramLayout.bottomMargin = 0;
			} else {
				paramLayout.bottomMargin = (int)activity.footerTabs.getFooterHeight();
			}
			// A JSONException from any missing field ends the loop. Buttons already added stay in
			// place, and no bottom margin is applied.
			btn.setLayoutParams(paramLayout);
		} catch (JSONException e) {

		}

	}

	/**
	 * ボタン作成
	 */
	private void createButtons() {

		// The custom layout's buttons are made in buildDynamicButtons instead.
		if (isCustomLayout) {
			return;
		}

		// This local variable hides the field but refers to the same activity.
		RootActivityImpl activity = (RootActivityImpl)getActivity();

		//コンテンツFrameLayoutを取得
		FrameLayout scrollContainer = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.top_frame);
		//各種ボタンの生成
		if (activity.hasPermission) {
			// Buttons are added to top_frame with default parameters; applyButtonImages gives them
			// their size and position afterwards.
			workButton = new NavigationButton(getActivity());
			staffButton = new NavigationButton(getActivity());
			nightButton = new NavigationButton(getActivity());
			scrollContainer.addView(workButton);
			scrollContainer.addView(staffButton);
			scrollContainer.addView(nightButton);
		} else if (activity.isCompact) {
			serviceButton = new NavigationButton(getActivity());
			memberButton = new NavigationButton(getActivity());
			stampButton = new NavigationButton(getActivity());
			columnButton = new NavigationButton(getActivity());
			newsButton = new NavigationButton(getActivity());
			scrollContainer.addView(serviceButton);
			scrollContainer.addView(memberButton);
			scrollContainer.addView(stampButton);
			scrollContainer.addView(columnButton);
			scrollContainer.addView(newsButton);
		} else {
			navTopLeft = new NavigationButton(getActivity());
			stampButton = new NavigationButton(getActivity());
			navMidLeft = new NavigationButton(getActivity());
			columnButton = new NavigationButton(getActivity());
			newsButton = new NavigationButton(getActivity());
			scrollContainer.addView(navTopLeft);
			scrollContainer.addView(stampButton);
			scrollContainer.addView(navMidLeft);
			scrollContainer.addView(columnButton);
			scrollContainer.addView(newsButton);

		}

	}

	/**
	 * 各種ボタンの画像とレイアウト設定
	 */
	private void applyButtonImages() {

		Bitmap btnImg = null;
		BitmapDrawable btnDraw = null;
		Button button = null;
		// Permission layout: three buttons, each the full density-scale width, with pictures from
		// the top image directory.
		if (activity.hasPermission) {
			{
				float btnPer = activity.getTouchStartY() * activity.getTouchStartX();
				Bitmap workbtnBase = ImageLoader.decodeFile(
						new File(AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory()
								+ "top_arbeit.png").getAbsolutePath());

				// When the horizontal factor is not 1, the picture is resized to the density-scale
				// width and to its height times that factor.
				if (activity.getTouchStartX() != 1f) {
					workbtnBase = CommonUtils.resizeBitmap(workbtnBase,
							activity.getDensityScale(), workbtnBase.getHeight() * activity.getTouchStartX());
				}

				BitmapDrawable workbtnImage = new BitmapDrawable(getResources(), workbtnBase);
				workButton.setBackgroundDrawable(workbtnImage);


				Bitmap staffbtnBase = ImageLoader.decodeFile(
						new File(AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory()
								+ "top_shain.png").getAbsolutePath());

				if (activity.getTouchStartX() != 1f) {
					staffbtnBase = CommonUtils.resizeBitmap(staffbtnBase,
							activity.getDensityScale(), staffbtnBase.getHeight() * activity.getTouchStartX());
				}
				BitmapDrawable staffbtnImage = new BitmapDrawable(getResources(), staffbtnBase);
				staffButton.setBackgroundDrawable(staffbtnImage);


				Bitmap nightbtnBase = ImageLoader.decodeFile(
						new File(AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory()
								+ "top_night.png").getAbsolutePath());

				if (activity.getTouchStartX() != 1f) {
					nightbtnBase = CommonUtils.resizeBitmap(nightbtnBase,
							activity.getDensityScale(), nightbtnBase.getHeight() * activity.getTouchStartX());
				}

				BitmapDrawable nightbtnImage = new BitmapDrawable(getResources(), nightbtnBase);
				nightButton.setBackgroundDrawable(nightbtnImage);

				int dpValue = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						getActivity().getResources().getDisplayMetrics());


				// Example at a density scale of 1080: each button is 1080 × 203 px.
				int width = (int)(activity.getDensityScale());
				int height = (int)(activity.getDensityScale() / 5.3);
				FrameLayout.LayoutParams workParams = new FrameLayout.LayoutParams(width, height);
				workParams.gravity = Gravity.CENTER_HORIZONTAL;
				// The rows sit at 620, 760 and 900 units. With a product of 1.5 these are 930,
				// 1140 and 1350 px. The last row's bottom margin is 110 units, not the 10 dp the
				// others use.
				workParams.topMargin = (int)(620 * btnPer);
				workParams.bottomMargin = dpValue;
				workButton.setLayoutParams(workParams);

				FrameLayout.LayoutParams staffParams = new FrameLayout.LayoutParams(width, height);
				staffParams.gravity = Gravity.CENTER_HORIZONTAL;
				staffParams.topMargin = (int)(760 * btnPer);
				staffParams.bottomMargin = dpValue;
				staffButton.setLayoutParams(staffParams);

				FrameLayout.LayoutParams nightParams = new FrameLayout.LayoutParams(width, height);
				nightParams.gravity = Gravity.CENTER_HORIZONTAL;
				nightParams.topMargin = (int)(900 * btnPer);
				nightParams.bottomMargin = (int)(110 * btnPer);
				nightButton.setLayoutParams(nightParams);
			}
		} else if (activity.isCompact) {

			{
				float btnPer = activity.getTouchStartY() * activity.getTouchStartX();

				//レイアウトのサイズに使う各ボタン画像
				Bitmap serviceImg;
				Bitmap memberImg;
				Bitmap stampImg;
				Bitmap columnImg;
				Bitmap newsImg;

				{
					String btnName = "top_btn_m-1_service.png";
					btnImg = ImageLoader.decodeFile(new File(
							AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory() + btnName).getAbsolutePath());
					// Compact pictures are scaled by the horizontal factor in both directions, and
					// each button's layout then takes its picture's pixel size.
					if (activity.getTouchStartX() != 1f) {
						btnImg = CommonUtils.resizeBitmap(btnImg,
								btnImg.getWidth() * activity.getTouchStartX(),
								btnImg.getHeight() * activity.getTouchStartX());
					}
					btnDraw = new BitmapDrawable(getResources(), btnImg);
					button = serviceButton;
					button.setBackgroundDrawable(btnDraw);
					serviceImg = btnImg;
				}

				{
					String btnName = "top_btn_m-2_member.png";
					btnImg = ImageLoader.decodeFile(new File(
							AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory() + btnName).getAbsolutePath());
					if (activity.getTouchStartX() != 1f) {
						btnImg = CommonUtils.resizeBitmap(btnImg,
								btnImg.getWidth() * activity.getTouchStartX(),
								btnImg.getHeight() * activity.getTouchStartX());
					}
					btnDraw = new BitmapDrawable(getResources(), btnImg);
					button = memberButton;
					button.setBackgroundDrawable(btnDraw);
					memberImg = btnImg;
				}

				{
					String btnName = "top_btn_m-3_stamp.png";
					btnImg = ImageLoader.decodeFile(new File(
							AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory() + btnName).getAbsolutePath());
					if (activity.getTouchStartX() != 1f) {
						btnImg = CommonUtils.resizeBitmap(btnImg,
								btnImg.getWidth() * activity.getTouchStartX(),
								btnImg.getHeight() * activity.getTouchStartX());
					}
					btnDraw = new BitmapDrawable(getResources(), btnImg);
					button = stampButton;
					button.setBackgroundDrawable(btnDraw);
					stampImg = btnImg;
				}

				{
					String btnName = "top_btn_m-4_column.png";
					btnImg = ImageLoader.decodeFile(new File(
							AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory() + btnName).getAbsolutePath());
					if (activity.getTouchStartX() != 1f) {
						btnImg = CommonUtils.resizeBitmap(btnImg,
								btnImg.getWidth() * activity.getTouchStartX(),
								btnImg.getHeight() * activity.getTouchStartX());
					}
					btnDraw = new BitmapDrawable(getResources(), btnImg);
					button = columnButton;
					button.setBackgroundDrawable(btnDraw);
					columnImg = btnImg;
				}

				{
					String btnName = "top_btn_m-5_news.png";
					btnImg = ImageLoader.decodeFile(new File(
							AccountStore.getInstance(activity.getApplicationContext()).getTopImageDirectory() + btnName).getAbsolutePath());
					if (activity.getTouchStartX() != 1f) {
						btnImg = CommonUtils.resizeBitmap(btnImg,
								btnImg.getWidth() * activity.getTouchStartX(),
								btnImg.getHeight() * activity.getTouchStartX());
					}
					btnDraw = new BitmapDrawable(getResources(), btnImg);
					button = newsButton;
					button.setBackgroundDrawable(btnDraw);
					newsImg = btnImg;
				}

				// The first row of three (left, centre, right) starts at 435 units. Column and
				// news form a second row at 0.912 of the density scale.
				int oneDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());


				FrameLayout.LayoutParams btnLayout;

				{
					btnLayout = new FrameLayout.LayoutParams(serviceImg.getWidth(), serviceImg.getHeight());
					btnLayout.gravity = Gravity.TOP;
					btnLayout.topMargin = (int)(435 * btnPer);
					btnLayout.bottomMargin = oneDp * 16;
					serviceButton.setLayoutParams(btnLayout);
				}

				{
					FrameLayout.LayoutParams btnLayoutS = new FrameLayout.LayoutParams(memberImg.getWidth(), memberImg.getHeight());
					btnLayoutS.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					btnLayoutS.topMargin = (int)(435 * btnPer);
					btnLayoutS.rightMargin = (int)(activity.getDensityScale() * 0.005);
					btnLayoutS.bottomMargin = oneDp * 16;
					memberButton.setLayoutParams(btnLayoutS);
				}

				{
					btnLayout = new FrameLayout.LayoutParams(stampImg.getWidth(), stampImg.getHeight());
					btnLayout.gravity = Gravity.TOP | Gravity.RIGHT;
					btnLayout.topMargin = (int)(435 * btnPer);
					stampButton.setLayoutParams(btnLayout);
				}

				{
					btnLayout = new FrameLayout.LayoutParams(columnImg.getWidth(), columnImg.getHeight());
					btnLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					btnLayout.rightMargin = (int)(activity.getDensityScale() * 0.005);
					// Example at a density scale of 1080: the second row starts at (int)(984.96) =
					// 984 px.
					btnLayout.topMargin = (int)(activity.getDensityScale() * 0.912);
					columnButton.setLayoutParams(btnLayout);
				}

				{
					btnLayout = new FrameLayout.LayoutParams(newsImg.getWidth(), newsImg.getHeight());
					btnLayout.gravity = Gravity.TOP | Gravity.RIGHT;
					btnLayout.topMargin = (int)(activity.getDensityScale() * 0.912);
					btnLayout.bottomMargin = (int)(110 * btnPer);
					newsButton.setLayoutParams(btnLayout);
				}
			}

		} else {

			{
				float btnPer = activity.getTouchStartY() * activity.getTouchStartX();
				{
					// In the default layout each button's type comes from the activity, and
					// navClickListener later reads the destination from that type.
					String btnName = activity.navButtonType1;
					navTopLeft.setButtonType(btnName, NavigationButton.Placement.NAVIGATION_TOP);
				}

				{
					String btnName = activity.navButtonType2;
					stampButton.setButtonType(btnName, NavigationButton.Placement.NAVIGATION_TOP);
				}

				{
					String btnName = activity.navButtonType3;
					navMidLeft.setButtonType(btnName, NavigationButton.Placement.NAVIGATION_TOP);
				}

				{
					String btnName = activity.navButtonType4;
					columnButton.setButtonType(btnName, NavigationButton.Placement.NAVIGATION_TOP);
				}

				{
					String btnName = activity.navButtonType5;
					newsButton.setButtonType(btnName, NavigationButton.Placement.NAVIGATION_TOP);
				}


				int dpValue = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

				FrameLayout.LayoutParams btnLayout;

				//上段
				{
					// The top row has two halves. Example at a density scale of 1080: 540 px wide
					// and 360 px high, starting at 620 units.
					int height = (int)(activity.getDensityScale() / 6.0f * 2.0f);
					int width = (int)(activity.getDensityScale() / 2.0f);

					btnLayout = new FrameLayout.LayoutParams(width, height);
					btnLayout.gravity = Gravity.TOP;
					btnLayout.topMargin = (int)(620 * btnPer);
					btnLayout.bottomMargin = dpValue;
					navTopLeft.setLayoutParams(btnLayout);
				}

				{
					int height = (int)(activity.getDensityScale() / 6.0f * 2.0f);
					int width = (int)(activity.getDensityScale() / 2.0f);
					btnLayout = new FrameLayout.LayoutParams(width, height);
					btnLayout.gravity = Gravity.TOP | Gravity.RIGHT;
					btnLayout.topMargin = (int)(620 * btnPer);
					btnLayout.bottomMargin = dpValue;
					stampButton.setLayoutParams(btnLayout);
				}

				//下段
				{
					// The bottom row has three thirds. Example at 1080: (int)(1080 × 0.334) = 360,
					// then (int)(360 × 0.801) = 288 px high and 360 px wide, starting at 850 units
					// plus a third of 10 dp.
					int height = (int)((int)(activity.getDensityScale() * 0.334) * 0.801);
					int width = (int)activity.getDensityScale() / 3;
					btnLayout = new FrameLayout.LayoutParams(width, height);
					btnLayout.gravity = Gravity.TOP | Gravity.LEFT;
					btnLayout.topMargin = (int)(850 * btnPer) + (dpValue / 3);
					navMidLeft.setLayoutParams(btnLayout);
				}

				{
					int height = (int)((int)(activity.getDensityScale() * 0.334) * 0.801);
					int width = (int)activity.getDensityScale() / 3;
					btnLayout = new FrameLayout.LayoutParams(width, height);
					btnLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					btnLayout.topMargin = (int)(850 * btnPer) + (dpValue / 3);
					columnButton.setLayoutParams(btnLayout);
				}

				{
					int height = (int)((int)(activity.getDensityScale() * 0.334) * 0.801);
					int width = (int)activity.getDensityScale() / 3;
					btnLayout = new FrameLayout.LayoutParams(width, height);
					btnLayout.gravity = Gravity.TOP | Gravity.RIGHT;
					btnLayout.topMargin = (int)(850 * btnPer) + (dpValue / 3);
					btnLayout.bottomMargin = (int)(110 * btnPer);
				}

				// btnLayout still holds the news button's parameters here, so this bottom margin
				// goes to the lowest button and lets the scroll content end above the footers.
				if (isCompactLayout) {
					int footerOverlap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
					int dpHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
					btnLayout.bottomMargin = (int)activity.footerTabs.getFooterHeight() + (dpHeight - footerOverlap);
				} else if (hasFooterNav) {
					btnLayout.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				} else if (!useBottomMargin) {
					btnLayout.bottomMargin = 0;
				} else {
					btnLayout.bottomMargin = (int)activity.footerTabs.getFooterHeight();
				}
				newsButton.setLayoutParams(btnLayout);

			}

		}

	}

	/**
	 * ホーム背景の表示セット
	 */
	private void applyHomeBackground() {
		RootActivityImpl activity = (RootActivityImpl)getActivity();

		FrameLayout scrollContainer = (FrameLayout)(
				(ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);

		((ScrollView)rootLayout.findViewById(R.id.scrollView1)).setBackground(null);

		// Both scroll backgrounds are cleared so the picture set on rootLayout shows through.
		scrollContainer.setBackground(null);

		//背景
		Bitmap bgBitmap = ImageLoader.decodeFile(new File(
				AccountStore.getInstance(activity.getApplicationContext()).getBackgroundImageDirectory() + "home_bg.png").getAbsolutePath());

		// The background is always read from home_bg.png in the background image directory.
		BitmapDrawable bgImage = new BitmapDrawable(getResources(), bgBitmap);
		//レイアウトに背景をセットする
		rootLayout.setBackgroundDrawable(bgImage);
	}

	/**
	 * スライドショーの準備・スタート
	 *
	 */
	private void setupSlideshow() {
		float btnPer = activity.getTouchStartY() * activity.getTouchStartX();

		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
		// The interval is copied here, but scheduleNextSlide reads activity.slideInterval
		// directly.
		slideInterval = activity.slideInterval;

		FrameLayout ll = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.top_image);
		viewPager = (ViewPager)ll.findViewById(R.id.viewPager);
		viewPager.setBackground(null);

		// The pager's field mScroller is swapped for a SlideScroller so scroll durations can be
		// set. If the lookup fails, pagerScroller stays null, which is why its callers check it
		// first.
		try {
			// The accelerating interpolator makes each slide move start slowly and speed up.
			AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
			//Scroller宣言
			Field mScroller;

			//ViewPagerのスクローラーのフィールドを取得
			mScroller = ViewPager.class.getDeclaredField("mScroller");

			//アクセス権を変更
			mScroller.setAccessible(true);

			//スクローラーを生成
			pagerScroller = new SlideScroller(viewPager.getContext(), sInterpolator);

			//setScroller
			mScroller.set(viewPager, pagerScroller);

		} catch (NoSuchFieldException e) {

		} catch (IllegalArgumentException e) {

		} catch (IllegalAccessException e) {

		}

		//レイアウトオブジェクト（スライドショーのサイズ）
		int width = (int)(activity.getDensityScale());
		// Default size is the full density-scale width by 580 units. The custom layout scales the
		// width and uses 536 units times the height scale plus 44 or 11 units. Example with a
		// product of 1.5, a scale of 1 and narrow slides: 804 + 66 = 870 px.
		int height = (int)(580 * btnPer);
		// Reads appState directly, as in the slide offset code in setupLayout.
		if (RootActivityImpl.appState.customLayout) {
			width = (int)(width * slideWidthScale);
			float retainTweak = isNarrowSlide ? 44f : 11f;
			height = (int)(536 * btnPer * slideHeightScale +
					(retainTweak * btnPer));
		}

		LinearLayout.LayoutParams slideParams = new LinearLayout.LayoutParams(width, height);
		// The compact layout replaces the parameters: a quarter of the density scale high and 96%
		// of the width computed above, placed below its buttons.
		if (activity.isCompact) {
			height = (int)(activity.getDensityScale() * 0.25);
			width = (int)(width * 0.96);
			slideParams = new LinearLayout.LayoutParams(width, height);
			slideParams.topMargin = (int)(877 * btnPer);
			slideParams.bottomMargin = (int)(activity.getDensityScale() * 0.15);
			slideParams.leftMargin = (int)(14 * btnPer);
		}
		ll.setLayoutParams(slideParams);


		//ページ数
		pageCount = RootActivityImpl.appConfig.getSlides().size();

		// A bad image path or any other exception is logged below and leaves the pager without an
		// adapter.
		try {
			pagerAdapter = new SlidePagerAdapter(getActivity());

			// Pages are added in the order of appConfig.getSlides(), so pager index i matches
			// slide i and page control i.
			for (int ii = 0; ii < pageCount; ii++) {
				ServiceFlags.ServiceItem page = RootActivityImpl.appConfig.getSlides().get(ii);
				pagerAdapter.addPage(page.getImagePath());
			}

			// Auto-sliding runs only when autoSlide is set and there is more than one slide.
			// Otherwise the pager is static and only syncs the page control.
			if ((activity.autoSlide)&&(pageCount > 1)) {
				// The copy of slide 0 placed after the last slide lets the slideshow wrap by
				// jumping from the copy back to page 0. With exactly two slides, scheduleNextSlide
				// just alternates instead.
				if (pageCount > 2) {
					ServiceFlags.ServiceItem item = RootActivityImpl.appConfig.getSlides().get(0);
					pagerAdapter.addPage(item.getImagePath());
				}
				viewPager.setAdapter(pagerAdapter);
				// The first advance is scheduled before the touch listener is attached, and with
				// currentSlide still 0 it waits 550 ms.
				scheduleNextSlide(viewPager);
				viewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A drag during auto-sliding removes every pending advance and marks the
						// user as touching. Returning false still lets the pager handle the swipe.
						if (event.getActionMasked() == MotionEvent.ACTION_MOVE && autoSliding) {
							userTouching = true;
							stopSlideshow();
							return false;
						}

						// On lift, moves take 100 ms and the chain starts again. Example with
						// three slides, lifting on page 2: the next run after 100 ms moves to the
						// copy page, and 550 ms later it jumps back to page 0.
						if (event.getAction() == MotionEvent.ACTION_UP && userTouching) {
							userTouching = false;
							if (pagerScroller != null) pagerScroller.setScrollDuration(100);
							int currentPage = viewPager.getCurrentItem();
							if (currentPage >= pageCount - 1) {
								wrapAround = true;
								slideDelay = 100;
								currentSlide = 0;
							}
							scheduleNextSlide(viewPager);
						}
						return false;
					}
				});
			} else {
				// Without auto-sliding the pager just shows the slides, and the page listener
				// keeps the dots in step.
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnPageChangeListener(pageChangeListener);
			}
			viewPager.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アップロード画像の準備
	 *
	 */
	private void setupUploadImage() {

		// Called only in the compact layout. It sizes top_frame to the full width by 500 units and
		// adds one tappable picture.
		float btnPer = activity.getTouchStartY() * activity.getTouchStartX();

		FrameLayout scrollContainer = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.top_frame);

		//レイアウトオブジェクト
		int width = (int)(activity.getDensityScale());
		int height = (int)(500 * btnPer);
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
		scrollContainer.setLayoutParams(containerParams);


		//bitmapをセット
		uploadBitmap = ImageLoader.decodeFile(new File(
				AccountStore.getInstance(activity.getApplicationContext()).getImageDirectory() + "zuttoride/home_upload.png").getAbsolutePath());


		// When the horizontal factor is not 1, the default picture is resized to the density-scale
		// width and its height times that factor.
		if (activity.getTouchStartX() != 1f) {
			uploadBitmap = CommonUtils.resizeBitmap(uploadBitmap,
					activity.getDensityScale(), uploadBitmap.getHeight() * activity.getTouchStartX());
		}
		//create ImageView
		uploadImage = new ImageView(getActivity());
		//set Bitmap
		uploadImage.setImageBitmap(uploadBitmap);
		//ViewingScaleSetting
		uploadImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		//ImagePathGet
		String imagePath = AccountStore.getInstance(getContext()).getUploadImagePath();
		// A saved path is loaded through Glide with the default picture as placeholder; otherwise
		// the default stays.
		if ((imagePath != null) && (!imagePath.equals(""))) {
			Glide.with(getContext())
					.load(imagePath)
					.skipMemoryCache(false).dontAnimate()
					.placeholder(new BitmapDrawable(getContext().getResources(), uploadBitmap))
					.into(uploadImage);
		}

		FrameLayout.LayoutParams btnLayout;
		// The view keeps the default picture's size, so a chosen picture is cropped to that box by
		// CENTER_CROP.
		btnLayout = new FrameLayout.LayoutParams(uploadBitmap.getWidth(), uploadBitmap.getHeight());


		uploadImage.setLayoutParams(btnLayout);
		// Request code 1 sends the chosen picture to onActivityResult, which shows it and saves
		// its path.
		uploadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//画像選択画面を開く
				startActivityForResult(ImagePicker.createIntent(), 1);
			}
		});

		uploadImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				//ImagePathGet
				String imagePath = AccountStore.getInstance(getContext()).getUploadImagePath();
				// A long press asks for confirmation only when a path is saved. Yes restores the
				// default picture and clears the path.
				if (!imagePath.equals("")) {
					//ダイアログ構築
					String title = resources.getString(R.string.dialog_confirm_title);
					String msg = resources.getString(R.string.dialog_confirm_delete);
					String btnYes = resources.getString(R.string.dialog_button_yes);
					String btnCancel = resources.getString(R.string.dialog_button_cancel);


					//ダイアログ表示
					AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(msg)
							.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									//アップロード画像削除
									//元に戻す
									uploadImage.setImageBitmap(uploadBitmap);

									//保存したパスを削除
									AccountStore.getInstance(getActivity()).setUploadImagePath("");

								}
							})
							.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();

					//ダイアログのキャンセル無効化
					confirmDialog.setCancelable(false);
				}

				return false;
			}
		});
		scrollContainer.addView(uploadImage);
	}

	/**
	 * WEB表示の準備・スタート
	 *
	 */
	private void setupWebView() {

		// A URL held in appState comes first. Otherwise the auth URL is used for auth homes or a
		// "Payment" service, the home URL for home type "1" or custom homes, the home URL with a
		// default fallback when one exists, and the default URL in all other cases.
		String serviceType = RootActivityImpl.appConfig.getType(RootActivityImpl.appConfig.getServiceId());
		if(RootActivityImpl.appState.getWebUrl() == null){
			if (RootActivityImpl.appConfig.isAuthHome() || serviceType.equals("Payment")) {
				currentUrl = RootActivityImpl.appConfig.getAuthUrl();
			}
			else if (RootActivityImpl.appConfig.getHomeType().equals("1") || RootActivityImpl.appConfig.isCustomHome()) {
				currentUrl = RootActivityImpl.appConfig.getHomeUrl();
			}
			else if (RootActivityImpl.appConfig.hasHomeUrl()) {
				currentUrl = RootActivityImpl.appConfig.getHomeUrl();
				if(currentUrl.equals("")|| currentUrl == null){
					currentUrl = RootActivityImpl.appConfig.getDefaultUrl();
				}
			}
			else{
				currentUrl = RootActivityImpl.appConfig.getDefaultUrl();
			}
		}else{
			currentUrl = RootActivityImpl.appState.getWebUrl();
		}
		//再読み込み用に初期URLを保存
		initialUrl = currentUrl;

		//コンテンツFrameLayoutを取得
		FrameLayout scrollContainer = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1))
				.findViewById(R.id.top_frame);

		//WebViewの準備
		webView = new ScrollWebView(getActivity());
		//イベントリスナの登録
		webView.setWebViewClient(webViewClient);

		//位置情報の確認ダイアログ
		webView.setWebChromeClient(new WebChromeClient() {

			// When the page's location prompt is hidden, an error dialog is shown instead.
			@Override
			public void onGeolocationPermissionsHidePrompt() {

				String title = getActivity().getResources().getString(R.string.dialog_error_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				String closeLabel = getActivity().getResources().getString(R.string.dialog_button_close);
				CommonUtils.showAlertDialog(getActivity(), title, message, closeLabel);
			}

			// Yes grants location to the requesting origin without remembering it, since the third
			// argument is false. No only closes the dialog.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

				String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				String yesLabel = getActivity().getResources().getString(R.string.dialog_button_yes);
				String noLabel = getActivity().getResources().getString(R.string.dialog_button_no);

				AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(message).setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								//位置情報の利用を許可する
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();

				//アラートのキャンセル無効化
				confirmDialog.setCancelable(false);
			}
		});

		// The back key walks the page history only when appConfig allows it.
		if (RootActivityImpl.appConfig.isBackKeyEnabled()) {
			webView.setOnKeyListener((View v, int keyCode, KeyEvent event) -> handleKeyBack(v, keyCode, event));
		}

		//ズームアウトした状態から始まるように設定
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		//JavaScript許可
		webView.getSettings().setJavaScriptEnabled(true);

		// The wide viewport with overview mode makes pages open zoomed out to fit the view's
		// width.
		webView.getSettings().setUseWideViewPort(true);

		//コンテンツのサイズが大きい場合は、画面サイズに収める
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//ユーザーエージェントにアプリ識別子を付与
		String current = webView.getSettings().getUserAgentString();
		// The marker is appended to the WebView's default user agent, so served pages can tell the
		// request comes from the app.
		webView.getSettings().setUserAgentString(current + " PalletApp");

		//ズーム設定をONにする
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		int versionFactor = Build.VERSION.SDK_INT;
		//ズームボタンは表示しない
		webView.getSettings().setDisplayZoomControls(false);

		//位置情報のデータベース
		if (versionFactor < 24) {
			// The location database path is set only below API 24, using a private "localstorage"
			// directory created when missing.
			File fileDir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			webView.getSettings().setGeolocationDatabasePath(fileDir.getPath());
		}
		webView.getSettings().setGeolocationEnabled(true);

		// The first page starts loading before the view has layout parameters or has been added to
		// the frame.
		loadWebUrl();

		webView.setScrollContainer(true);
		//WebViewの領域を設定

		float webHeightInset = scaleFactor * 200;
		// The height inset is 200 units by default. In the compact layout it is the footer tabs
		// plus 50 dp less 25 dp plus the navigation bar. Example at density 3 with 168 px tabs and
		// a 150 px bar: 168 + 75 + 150 = 393 px.
		if (isCompactLayout) {
			int footerOverlap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());
			int dpHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			webHeightInset = (int)activity.footerTabs.getFooterHeight() + (dpHeight - footerOverlap) + activity.navigationBar.getBarHeight();
		}



		// Example with zoom 1800, scaleFactor 1.5 and both scales 1: 1080 px wide (at a density
		// scale of 1080) and 1800 − 300 = 1500 px high.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				(int)(activity.getDensityScale() * webWidthScale),
				(int)((activity.getZoomScale() - webHeightInset) * webHeightScale));
		param.gravity = Gravity.TOP;
		// In a non-free layout with a banner, the page starts below 620 units of banner plus its
		// offset. Otherwise the offset is a share of the zoom height, less 200 units when the
		// bottom margin is on.
		if (LayoutConfig.getInstance(getActivity()).getLayoutStyle() != LayoutConfig.LayoutStyle.LAYOUT_STYLE_FREE && showTopBanner) {
			param.topMargin = (int)(620 * scaleFactor)
					+ (int)((activity.getZoomScale() - (200 * scaleFactor)) * webTopScale);

		} else {
			double toper;
			if (useBottomMargin) {
				toper = activity.getZoomScale() - (200 * scaleFactor);
			} else {
				toper = activity.getZoomScale();
			}
			param.topMargin = (int)(toper * webTopScale);
		}
		// The left offset is a fraction of the density scale, as for the custom buttons.
		param.leftMargin = (int)(activity.getDensityScale() * webLeftScale);
		webView.setLayoutParams(param);

		scrollContainer.addView(webView);
	}

	/**
	 * 各URL文字列に会員IDを付与
	 *
	 */
	public void appendMemberId() {
		//メンバーIDを付与
		urlKeyOne = RootActivityImpl.appConfig.getMemberUrlKey1();
		// The three keys are read again from appConfig on each call, so a change in config takes
		// effect on the next load.
		urlKeyTwo = RootActivityImpl.appConfig.getMemberUrlKey2();
		urlKeyThree = RootActivityImpl.appConfig.getMemberUrlKey3();

		// The ID is appended only if there is one and the URL contains one of the three
		// configured keys.
		if (!RootActivityImpl.userInfo.getMemberId().equals("") && (currentUrl.contains(urlKeyOne) ||
				currentUrl.contains(urlKeyTwo) ||
				currentUrl.contains(urlKeyThree))) {
			// The same seven-digit zero padding as in loadWebUrl, with the same
			// NumberFormatException for a non-numeric ID.
			String formatMemberId = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getMemberId()));
			if (currentUrl.contains("?") && !currentUrl.contains("?members") && !currentUrl.contains("&members")) {
				currentUrl = currentUrl + "&members=" + formatMemberId;
			} else if (!currentUrl.contains("?") && !currentUrl.contains("?members")) {
				currentUrl = currentUrl + "?members=" + formatMemberId;
			}
		}
	}

	/**
	 * 指定したアプリがインストールされているかどうかを検知する
	 * @param packageName
	 * @return
	 */
	public boolean isAppInstalled(String packageName) {
		// getApplicationInfo throws NameNotFoundException for a package that is not installed,
		// which gives false.
		PackageManager pm = activity.getPackageManager();
		boolean installFlags = false;
		try {

			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			if (info != null) {
				installFlags = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installFlags = false;
		}
		return installFlags;
	}

	/**
	 * The URL is reset to the one setupWebView chose, not the page now shown, and then loaded
	 * through loadWebUrl so headers and the member ID are applied again.
	 */
	public void refreshWebView() {
		if (webView == null) {
			return;
		}
		// Before setupWebView has run, initialUrl is null and currentUrl is left unchanged.
		if (initialUrl != null) {
			currentUrl = initialUrl;
		}
		loadWebUrl();
	}
}
