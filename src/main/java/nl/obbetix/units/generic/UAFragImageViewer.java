package nl.obbetix.units.generic;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen image viewer. It pages through the image pairs passed in its arguments, shows "n of
 * total" as the unit title and the image title in a bar, hides both bars 3 s after showing them,
 * and offers save and share from a menu item.
 */
public class UAFragImageViewer extends Unit {

    /**
     *  Constants.
     */
    private static final String TAG = UAFragImageViewer.class.getName();
    /**
     * Argument keys. The list holds UAImagePair parcelables, and the index is the zero-based start
     * page, defaulting to 0.
     */
    public static final String IMAGE_VIEW_INDEX = "index";
    public static final String FILP_MODEL_LIST_TAG = "image_item_list";

    /**
     *  Variables.
     */
    private ViewPager mViewPager;
    /**
     * mRunnable hides both bars. Every schedule removes a pending copy first, so at most one hide
     * is queued on mHandler.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private ArrayList<UAImagePair> imagePair;
    // Picasso holds a target weakly: the save's target is kept here until the image has loaded.
    private Target saveTarget;
    private TextSwitcher curImageTitle;
    private Bundle mBundle;
    private RelativeLayout iTitleWrapper;
    /**
     * Decides what a tap does in handleLayoutChange: true hides the bars, false shows them.
     */
    private boolean isBarShown = true;
    /**
     * Set when an image fails to load, so the bars stay visible. The next successful load clears
     * it and restarts the hide timer.
     */
    private boolean isBarShownWithoutHiding = false;

    /**
     *  Lifecycle method which is called when the view is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -> Get data from bundle.
        mBundle = getArguments();
    }

    /**
     * -> Lifecycle method which is called when the view created.
     * 
     * @return View rootView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -> Inflate root view of the ImagesDetail layout.
        rootView = inflater.inflate(R.layout.images_detail, container, false);

        // -> Immediately show the action bar.
        showActionBar();

        // -> Let the orientation follow the device sensor.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // initUnit looks up views in rootView, so it must run after the inflate above.
        initUnit();

        // -> Hide the unit loader is showing
        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 1 is the id matched in onOptionsItemSelected. The icon is set through index 0, which
        // relies on this being the first item in the menu.
        menu.add(Menu.NONE, 1, Menu.NONE, getUALanguage().getString(UALanguage.UALang.images_toast_save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(0).setIcon(getActionButtonDrawable(getString(R.string.ft_share)));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 1:
                // In demo mode sharing is replaced by an alert. The item is consumed either way.
                if(!isDemo()) {
                    showShare();
                } else {
                    UAMessage.showAlert(
                            getActivity(),
                            getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                            getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label),
                            getLanguageString(UALanguage.UALang.demo_alert_functionality_error_button_label),
                            null);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *  @function    -> Initialize unit class.
     */
    @Override
    protected void initUnit() {
        // Order matters: the title layout must exist before initViewPager, which sets the title
        // text and may hide the title bar.
        initImageTitleLayout();
        initViewPager();
        setHasOptionsMenu(true);

        // -> Initialize handler required for showing/hiding actionbar.
        setHandler();

        // -> Set black background
        setBackgroundColour(getResources().getColor(R.color.black));

        // -> Added listener when menu of navigation unit is pressed.
        Handler menuClickHandler = new Handler(){
            // Pressing the navigation menu leaves the viewer. Portrait is restored, and the
            // listener removes itself so it runs only once.
            @Override
            public void handleMessage(Message msg) {
                // -> Reset orientation to portrait
                resetOrientation();

                // -> Unregister listener from template activity as it's now handled by this unit class.
                ((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();
            }
        };
        ((Template) getActivity()).getUaNavigation().registerMenuPressedListener(menuClickHandler);

        /**
         * Listener for handling hardware backpress
         */
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            // A hardware back press does the same cleanup as the menu press before going back.
            @Override
            public void doBack() {
                // -> Reset orientation to portrait
                resetOrientation();

                // -> Unregister listener from navigation bar
                ((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();

                backPressed();
            }
        });
    }

    /**
     *  @function    -> Initialize the layout for showing the image title on the top of the images.
     */
    private void initImageTitleLayout(){
        iTitleWrapper = (RelativeLayout) rootView.findViewById(R.id.iu_image_title_wrapper);
        iTitleWrapper.setBackgroundColor(getColorSchemeModel().getHeaderBGColour());
        curImageTitle = (TextSwitcher) rootView.findViewById(R.id.iu_image_title); // -> Find TextView title.
        curImageTitle.setInAnimation(getActivity(), android.R.anim.fade_in);
        UATextView textView1 = new UATextView(getActivity());
        textView1.setTextColor(getColorSchemeModel().getHeaderFGColour());
        textView1.setGravity(Gravity.CENTER_HORIZONTAL);
        UATextView textView2 = new UATextView(getActivity());
        textView2.setTextColor(getColorSchemeModel().getHeaderFGColour());
        textView2.setGravity(Gravity.CENTER_HORIZONTAL);
        // A TextSwitcher alternates between exactly two children. Both are styled the same, so the
        // fade between titles shows no style change.
        curImageTitle.addView(textView1);
        curImageTitle.addView(textView2);
    }
    
    /**
     *  @function    -> Initialize ViewPager.
     */
    private void initViewPager() {
        // -> Initialize ViewPager.
        if(mBundle != null) {
            // The list must be non-empty and startPosition must lie inside it, otherwise get
            // throws below.
            imagePair = mBundle.getParcelableArrayList(FILP_MODEL_LIST_TAG);
            int startPosition = mBundle.getInt(IMAGE_VIEW_INDEX, 0);
            // Set title, get position by index of viewpager
            setTitle(startPosition, imagePair.size());
            // Set subtitle
            setImageTitle(imagePair.get(startPosition).getTitle());

            // The layout must use HackyViewPager for this id, or the cast fails.
            mViewPager = (HackyViewPager) rootView.findViewById(R.id.iu_view_pager);
            // Add pager adapter
            final ImagePagerAdapter ipAdapter = new ImagePagerAdapter(imagePair);
            mViewPager.setAdapter(ipAdapter);
            // Move to set startPosition
            mViewPager.setCurrentItem(startPosition);

            // -> Adjust title bar based on the currently visible image
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position < imagePair.size()) {
                        setTitle(position, imagePair.size());
                        // Set subtitle
                        String title = imagePair.get(position).getTitle();
                        // A page without a title hides the title bar rather than keeping the
                        // previous page's text.
                        if (title != null && !title.isEmpty()) {
                            setImageTitle(title);
                        } else {
                            hideTitleBar(null);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // Without arguments there is nothing to show, so the unit leaves itself.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * @function    -> Set title of page
     * @param currPosition
     * @param total
     */
    private void setTitle(int currPosition, int total) {
        // The index is shown one-based. For example, currPosition 0 and total 12 give the
        // placeholders "1" and "12"; a total of 0 shows "-".
        String indexString = getUALanguage().getStringWithPlaceholder(
                UALanguage.UALang.images_amount,
                new String[]{ Integer.toString(currPosition + 1), (total>0) ? Integer.toString(total) : "-" }
        );
        setUnitTitle(indexString);
    }

    /**
     * @function    -> Set subtitle
     * @param title
     */
    private void setImageTitle(String title) {
        // If the switcher is missing, the layout is rebuilt. If it is still missing, the wrapper
        // is hidden and no text is set.
        if (curImageTitle == null) {
            initImageTitleLayout();
            if(curImageTitle == null) {
                iTitleWrapper.setVisibility(View.INVISIBLE);
                return;
            }
        }
        if (title != null && !title.equals("")) {
            curImageTitle.setText(title);
        } else {
            // A null or empty title hides the wrapper with GONE, as hideTitleBar does, so that
            // showing the bars for a later image with a title brings it back.
            iTitleWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * @function    -> Prepare to show/hide action bar after a set period of time.
     */
    private void setHandler(){
        // Loaded once here and reused by every later hide.
        final Animation hideAnim = AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.slide_out_bottom
        );
        hideAnim.setDuration(100);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Marks the bars hidden, so the next tap shows them again.
                isBarShown = false;
                hideActionBar();
                hideTitleBar(hideAnim);
            }
        };

        mHandler = new Handler();
    }

    /***
     * Hide title bar if title bar is visible
     */
    private void hideTitleBar(Animation animation) {
        if (iTitleWrapper.getVisibility() == View.VISIBLE) {
            if (animation != null) {
                iTitleWrapper.startAnimation(animation);
            }
            iTitleWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * @function    -> Hide action bar after a set delay.
     */
    private void hideActionBarDelayed(){
        // Removing first restarts the 3000 ms countdown instead of queuing several hides.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * @function    -> Change screen orientation to portrait view.
     */
    private void resetOrientation() {
        // This drops the sensor-driven orientation set in onCreateView and ends with portrait
        // locked.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * @function Show share dialog.
     */
    private void showShare(){
        final String saveText = getUALanguage().getString(UALanguage.UALang.images_share_save);
        final String emailText = getUALanguage().getString(UALanguage.UALang.images_share_email);
        final String facebookText = getUALanguage().getString(UALanguage.UALang.images_share_facebook);
        final String twitterText = getUALanguage().getString(UALanguage.UALang.images_share_twitter);
        String[] shareOptions = getImageSharingOptions();
        new MaterialDialog.Builder(getActivity())
                .items(shareOptions)
                .cancelable(true)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        dialog.dismiss();
                        // The choice is matched by its displayed text, not by index, so
                        // getImageSharingOptions may return any subset or order. A label matching
                        // none of these four does nothing.
                        if (text.equals(saveText)) {
                            downloadImage();
                        } else if(text.equals(emailText)) {
                            emailImage();
                        } else if(text.equals(facebookText)) {
                            facebookImage();
                        } else if(text.equals(twitterText)) {
                            twitterImage();
                        }
                    }
                })
                .show();
    }

    /**
     * @function Download image to device.
     */
    private void downloadImage(){
        // -> Create filename from source of image, taken before a swipe can change the page
        final String url = imagePair.get(mViewPager.getCurrentItem()).getSource();
        try {
            // A local path (no web URL) is loaded as a file, as instantiateItem does.
            Picasso.with(getActivity())
                    .load(Patterns.WEB_URL.matcher(url).matches() ? url : Uri.fromFile(new File(url)).toString())
                    .into(saveTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // -> Create album directory from the app slug
                            String fileDir = getUAModel().getSlug() + File.separator;
                            // -> Create filename without path, query or fragment from source file
                            String filename = url.substring(url.lastIndexOf('/') + 1).split("[?#]")[0];
                            // -> Fetch extension from filename
                            String file_extension = getFileExtension(filename);
                            File file;

                            // Together the two checks require MEDIA_MOUNTED. Otherwise the image
                            // goes to the app's private files directory.
                            if(isExternalStorageWritable() && isExternalStorageReadable()){
                                File fileDirFinal = getAlbumStorageDir(fileDir);
                                // getAlbumStorageDir already calls mkdirs; a second call on an
                                // existing directory only returns false.
                                fileDirFinal.mkdirs();
                                file = new File(fileDirFinal, filename);
                            } else {
                                // -> Set application directory
                                final File dir = new File(getActivity().getFilesDir(), fileDir);
                                dir.mkdirs();
                                file = new File(dir, filename);
                            }

                            // The stream is closed on every way out of this try.
                            try (FileOutputStream outStream = new FileOutputStream(file)) {

                                // -> Based on file extension save the image
                                if (file_extension.toLowerCase().equals("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                } else if (file_extension.toLowerCase().equals("jpg") || file_extension.toLowerCase().equals("jpeg")) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                } else {
                                    // -> Show error dialog if file doesn't contain a valid extension
                                    UALogger.log(TAG, "Unsupported file extension", UALogger.WARNING);
                                    // The stream is closed before the empty file is removed.
                                    outStream.close();
                                    file.delete();
                                    notifyResult(getUALanguage().getString(UALanguage.UALang.images_alert_save_failed));
                                    return;
                                }

                                outStream.flush();
                                outStream.close();

                                // -> Make sure file gets scanned so it's instantly available
                                MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, final Uri uri) {
                                                // -> Show the alert from UI thread
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A null uri means the scan did not index the file,
                                                        // so a plain success message is shown without the
                                                        // Open action.
                                                        if(uri != null && !uri.toString().isEmpty()) {
                                                            // create bar with action
                                                            SnackbarManager.show(
                                                                    Snackbar.with(getActivity())
                                                                            .text(getUALanguage().getString(UALanguage.UALang.images_alert_save_succeeded))
                                                                            .textColor(getColorSchemeModel().getHeaderFGColour())
                                                                            .color(getColorSchemeModel().getHeaderBGColour())
                                                                            .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                                                                            .actionLabel(getUALanguage().getString(UALanguage.UALang.images_open_title).toUpperCase())
                                                                            .actionListener(new ActionClickListener() {
                                                                                @Override
                                                                                public void onActionClicked(Snackbar snackbar) {
                                                                                    snackbar.dismiss();
                                                                                    // Opens the saved image through the media store uri
                                                                                    // the scan returned.
                                                                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                                                                }
                                                                            }),
                                                                    getActivity());
                                                        } else {
                                                            // -> Create alert view to inform user that the image has been saved.
                                                            notifyResult(getUALanguage().getString(UALanguage.UALang.images_alert_save_succeeded));
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            } catch (Exception ex) {
                                UALogger.logException(TAG, ex);
                                notifyResult(getUALanguage().getString(UALanguage.UALang.images_alert_save_failed));
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            // -> Create alert view to inform user that the image could not be saved.
                            notifyResult(getUALanguage().getString(UALanguage.UALang.images_alert_save_failed));
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {
                        }
            });
        } catch (Exception ex){
            UALogger.logException(TAG, ex);
        }
    }

    private String getFileExtension(String filename) {
        try {
            // split takes a regex, so the dot is escaped. For example, "a.b.png" gives "png". Any
            // exception falls back to "jpg".
            String[] filenameArray = filename.split("\\.");
            return filenameArray[filenameArray.length-1];
        } catch(Exception ex) {
            UALogger.logException(TAG,ex,"Exception trying to fetch extension from filename when downloading image.");
            return "jpg";
        }
    }

    /**
     * Show save notification
     * @param msg
     */
    private void notifyResult(String msg) {
        SnackbarManager.show(
            Snackbar.with(getActivity())
                    .text(msg)
                    .textColor(getColorSchemeModel().getHeaderFGColour())
                    .color(getColorSchemeModel().getHeaderBGColour())
                    .duration(Snackbar.SnackbarDuration.LENGTH_LONG),
            getActivity()
        );
    }

    /**
     *  @function    -> Gets a File object for the albumName directory generated on external
     *                   storage if they doesn't already exist.
     */
    private File getAlbumStorageDir(String albumName) {
        // -> Get the directory on external storage.
        File file = new File(Environment.getExternalStorageDirectory(), albumName);

        // -> Create the directory if it doesn't exist yet.
        file.mkdirs();

        return file;
    }

    /**
     *  @function    -> Checks if external storage is available to read and write.
     */
    private boolean isExternalStorageWritable() {

        // -> Get external storage state.
        String state = Environment.getExternalStorageState();

        // -> Check whether we can write external storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     *  @function    -> Checks whether external storage media can be read.
     */
    private boolean isExternalStorageReadable() {

        // -> Get external storage state.
        String state = Environment.getExternalStorageState();

        // -> Check whether we can read external storage.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * @function    - Share image via email
     */
    private void emailImage() {
        String app_name = getActivity().getResources().getString(R.string.app_name);
        String subject;
        // Only a null title selects the no-title subject; an empty title still uses the variant
        // that takes a title.
        if(imagePair.get(mViewPager.getCurrentItem()).getTitle() != null) {
            subject = getUALanguage().getStringWithPlaceholder(
                    UALanguage.UALang.images_share_email_subject,
                    new String[]{app_name, imagePair.get(mViewPager.getCurrentItem()).getTitle()}
            );
        } else {
            subject = getUALanguage().getStringWithPlaceholder(
                    UALanguage.UALang.images_share_email_subject_notitle,
                    new String[]{app_name}
            );
        }
        // The email body takes only the app name as its placeholder.
        String text = getUALanguage().getStringWithPlaceholder(
                UALanguage.UALang.images_share_email_text,
                new String[]{app_name}
        );

        new EmailShare(getActivity())
                .shareFromUrl(
                        imagePair.get(mViewPager.getCurrentItem()).getSource(),
                        "application/image",
                        subject,
                        text,
                        null
        );
    }

    /**
     * @function    - Share image with FB
     */
    private void facebookImage() {
        String share = getUALanguage().getStringWithPlaceholder(
                UALanguage.UALang.images_share_facebook_text,
                new String[]{getResources().getString(R.string.app_name)}
        );

        new FacebookShare(getActivity()).shareWithImageFromUrl(
                imagePair.get(mViewPager.getCurrentItem()).getTitle(),
                share,
                getResources().getString(R.string.app_name),
                imagePair.get(mViewPager.getCurrentItem()).getSource(),
                UAModel.getInstance(getActivity()).getProxyUrl()
        );
    }

    /**
     * @function    - Share image with Twitter
     */
    private void twitterImage() {
        String share = getUALanguage().getStringWithPlaceholder(
                UALanguage.UALang.images_share_twitter_text,
                new String[]{getResources().getString(R.string.app_name)}
        ) + " " + getUAModel().getProxyUrl();
        new TwitterShare(getActivity()).shareWithImageFromUrl(
                share,
                imagePair.get(mViewPager.getCurrentItem()).getSource()
        );
    }

    /**
     *  Lifecycle method which is called just before the view becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // -> Prepare handler when view is shown again which may be required from the backstack.
        if(mHandler == null){
            // onDestroy cancels callbacks on mHandler but keeps it, so it normally exists here. It
            // is created only if missing.
            mHandler = new Handler();
        }

        // -> Show action bar together with the references to the wrapper
        showActionBarAction(true);
        // Every resume shows the bars and starts the 3 s hide timer.
        hideActionBarDelayed();
    }

    /**
     *  Lifecycle method which is called just before the view is destroyed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        // -> Unregister listener from navigation bar.
        ((Template) getActivity()).getUaNavigation().de_registerMenuPressedListener();

        // -> Show action bar again.
        showActionbarWithoutCallbacks();
    }

    /**
     * Show action bar without attached callback actions
     */
    private void showActionbarWithoutCallbacks() {
        if(mHandler != null){
            // mHandler can be null if the view was never created. Cancelling the pending hide
            // keeps the action bar visible after leaving.
            mHandler.removeCallbacks(mRunnable);
        }

        // false leaves the title bar as it is.
        showActionBarAction(false);
    }

    /**
     * Hide or show actionbar and title depending on current state
     */
    private void handleLayoutChange(){
        if(isBarShown){
            hideActionBarNonDelayed();
        } else {
            showActionBarAction(true);
            // -> Hide action bar after a set delay.
            hideActionBarDelayed();
        }
    }

    /**
     * Hide action bar without delay
     */
    private void hideActionBarNonDelayed() {
        mHandler.removeCallbacks(mRunnable);
        // The hide is queued rather than run inline, so it runs on the handler's thread after the
        // current event finishes.
        mHandler.post(mRunnable);
    }

    /***
     * Show action bar with reference to wrapper for additional actions
     */
    private void showActionBarAction(boolean withTitleBar){
        isBarShown = true;
        final Animation showAnim = AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.slide_in_from_bottom
        );
        showAnim.setDuration(100);

        showActionBar();

        if(withTitleBar) {
            // A title bar hidden with GONE comes back only when the image shown has a title.
            if(iTitleWrapper.getVisibility() == View.GONE && !TextUtils.isEmpty(imagePair.get(mViewPager.getCurrentItem()).getTitle())) {
                iTitleWrapper.startAnimation(showAnim);
                iTitleWrapper.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     *  Adapter class which attaches the required data to the viewpager.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         *  Variables.
         */
        private ArrayList<UAImagePair> mItems;

        /**
         * @function    -> Default constructor.
         *            @mItems  -> Array list of pair items to display.
         */
        public ImagePagerAdapter(ArrayList<UAImagePair> items) {
            // Keeps a reference to the list passed in, not a copy; instantiateItem reads the same
            // list through imagePair.
            mItems = items;
        }

        /**
         *  @function    -> Return pager children amount.
         */
        @Override
        public int getCount() {
            return mItems.size();
        }

        /**
         *  @function    -> Instantiate child and return view.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {

            // -> Inflate layout for the pair item.
            final View childView = getActivity().getLayoutInflater().inflate(R.layout.images_detail_item, null);

            // -> Assign click listener so we can show/hide the action bar when we need to.
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -> Hide/show action bar
                    handleLayoutChange();
                }
            });

            final ImageView iud_imageItem = (ImageView) childView.findViewById(R.id.iud_image_item);

            // -> Prepare photo viewer so we have just to input the imageview.
            final PhotoViewAttacher mAttacher = new PhotoViewAttacher(iud_imageItem);
            final ProgressWheel progress = (ProgressWheel) childView.findViewById(R.id.images_progress_loader);
            progress.setBarColor(getColorSchemeModel().getButtDefaultBG());

            // -> Set custom tap listener on view that takes care of showing/hiding the menu bar.
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    handleLayoutChange();
                }
            });

            // Set and load image!
            if(Patterns.WEB_URL.matcher(imagePair.get(position).getSource()).matches()) {
                Picasso.with(getActivity())
                        .load(imagePair.get(position).getSource())
                        .skipMemoryCache()
                        .into(iud_imageItem, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The first successful load after a failure restarts the hide
                                // timer.
                                if(isBarShownWithoutHiding) {
                                    // -> Hide action bar after a set delay.
                                    hideActionBarDelayed();
                                    isBarShownWithoutHiding = false;
                                }
                                // The attacher must recompute its zoom matrix after the drawable
                                // changes.
                                mAttacher.update();
                            }

                            @Override
                            public void onError() {
                                // A failed load keeps the bars on screen: the pending hide is
                                // cancelled and the state is marked shown.
                                mHandler.removeCallbacks(mRunnable);
                                showActionBar();
                                isBarShown = true;
                                isBarShownWithoutHiding = true;
                            }
                        });
            } else {
                Picasso.with(getActivity())
                        .load(Uri.fromFile(new File(imagePair.get(position).getSource())))
                        .skipMemoryCache()
                        .into(iud_imageItem, new Callback() {
                            @Override
                            public void onSuccess() {
                                if(isBarShownWithoutHiding) {
                                    // -> Hide action bar after a set delay.
                                    hideActionBarDelayed();
                                    isBarShownWithoutHiding = false;
                                }
                                mAttacher.update();
                            }

                            @Override
                            public void onError() {
                                showActionBar();
                                mHandler.removeCallbacks(mRunnable);
                                isBarShown = true;
                                isBarShownWithoutHiding = true;
                            }
                        });
            }

            // -> Add view to parent.
            container.addView(childView);

            return childView;
        }

        /**
         *  @function    -> Remove view from parent.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         *  @function    -> Check if the objects are the same
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same.
            return view == o;
        }

    }

}
