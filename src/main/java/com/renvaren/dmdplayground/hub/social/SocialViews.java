/*
 * Builds the social hub's screens as code-made view trees: the notification inbox with two tabs, a
 * comment thread page, a post page with its comments, the likers list, the post composer and a
 * full-screen photo pager. Screens are assembled from shared helpers (titled page, scroll wrapper,
 * bottom card, user row, text, empty and loading states) and handed back to the caller, which
 * decides where they are shown. Navigation, account data, API access and photo picking all go
 * through the Host interface. Network answers arrive in callbacks that rebuild part of the tree.
 * FeedPage holds the inbox's tab, cursor and unread counts, which its rows, tabs and LoadCallback
 * all read and change.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ImageCompressor;
import com.renvaren.dmdplayground.utils.LayoutHelper;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members and nested types, so it is used through its
 * static builders and never as an object of its own.
 */
public abstract class SocialViews {
    /**
     * What every screen needs from its container: API and account access, the root frame,
     * navigation and photo picking. The three default methods let a container leave live, item and
     * multi-photo handling out; the first two then do nothing.
     */
    public interface Host {
        HubApiService getSocialApi();

        /**
         * May return null; createComposer checks for that before reading the profile.
         */
        HubSessionStore getAccount();

        /**
         * Passed on by asCommentHost as the frame that comment dialogs attach to.
         */
        FrameLayout getRoot();

        void openProfile(String userId);

        void openPhoto(String url);

        /**
         * The composer calls this with false for the gallery button and true for the camera
         * button, sharing one callback between them.
         */
        void pickPhoto(boolean fromCamera, GpxDetailView.PhotoCallback photoCallback);

        void goBack();

        /**
         * Called by createPostScreen only when the loaded comment count differs from the count
         * stored on the post.
         */
        void setPostPage(String postId, int count);

        /**
         * Called by both composer callbacks right after goBack, once a publish or edit has
         * succeeded.
         */
        void refresh();

        void openPostThread(String type, String id);

        /**
         * A "live" notification tap lands here; by default it is ignored.
         */
        default void openLive(String targetId) {
        }

        void openItem(SocialPost socialPost);

        void openThreadItem(String targetType, String targetId, String title, String commentId);

        /**
         * An "item" notification tap lands here with a minimal post built by
         * FeedPage.handleAction; by default it is ignored.
         */
        default void openPost(SocialPost socialPost) {
        }

        /**
         * Falls back to opening just the tapped URL. An index outside the list does nothing: with
         * three photos, index 3 or -1 returns before openPhoto is reached.
         */
        default void openPhotoAt(List<String> list, int index) {
            if (list == null || index < 0 || index >= list.size()) {
                return;
            }
            openPhoto(list.get(index));
        }
    }

    /**
     * The FeedPage constructor already starts the first load, so the returned root shows a spinner
     * until LoadCallback answers. Only the root is returned; the page object lives on through the
     * listeners and callback that capture it.
     */
    public static View createFeedScreen(Context context, Host host) {
        return new FeedPage(context, host).root;
    }

    /**
     * A null or blank title falls back to the generic post title string, and a present one is
     * trimmed, so "  Evening ride  " becomes "Evening ride". The comments scroll while the
     * composer card, added after the scroll view, stays at the bottom. load runs last, once
     * content and composer are already in the tree.
     */
    public static View createThreadPage(Context context, Host host, String targetType, String targetId, String title, String focusCommentId) {
        String strTrim = (title == null || title.trim().isEmpty()) ? context.getString(ResourceIds2.postTitle) : title.trim();
        LinearLayout LinearLayoutCreatePageWithTitle = createPageWithTitle(context, host, strTrim, null);
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayoutCreatePageWithTitle.addView(wrapInScroll(context, linearLayout));
        // The thread is configured by chaining focus on the page object before load is called;
        // focusCommentId may be null when no comment is to be singled out.
        HubThreadView commentSection = HubThreadView.page(context, host.getSocialApi(), targetType, targetId, asCommentHost(host)).focus(focusCommentId);
        linearLayout.addView(commentSection.content(), new LinearLayout.LayoutParams(-1, -2));
        LinearLayoutCreatePageWithTitle.addView(wrapInCard(context, commentSection.composer()));
        commentSection.load();
        return LinearLayoutCreatePageWithTitle;
    }

    /**
     * The post card sits above its comments in one scrolling column, with the thread's composer
     * under the scroll view. Comments are loaded with the fixed target type "posts" and the post's
     * id.
     */
    public static View createPostScreen(Context context, Host host, SocialPost socialPost, String focusCommentId) {
        LinearLayout LinearLayoutCreatePage = createPage(context, host, ResourceIds2.postTitle, null);
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayoutCreatePage.addView(wrapInScroll(context, linearLayout));
        linearLayout.addView(createPostCard(context, host, socialPost));
        // The loaded count is passed to the host only when it changes: a post stored with 4
        // comments whose thread loads 5 triggers setPostPage(postId, 5), while a load of 4 does
        // nothing.
        HubThreadView commentSection = HubThreadView.page(context, host.getSocialApi(), "posts", socialPost.postId, asCommentHost(host)).focus(focusCommentId).onCount(i -> {
            if (i != socialPost.commentCount) {
                host.setPostPage(socialPost.postId, i);
            }
        });
        linearLayout.addView(commentSection.content(), new LinearLayout.LayoutParams(-1, -2));
        LinearLayoutCreatePage.addView(wrapInCard(context, commentSection.composer()));
        commentSection.load();
        return LinearLayoutCreatePage;
    }

    /**
     * Same screen with no comment to focus.
     */
    public static View createPostScreenDefault(Context context, Host host, SocialPost socialPost) {
        return createPostScreen(context, host, socialPost, null);
    }

    /**
     * Shows a spinner right away and replaces it when the likers request answers: one row per
     * liker, an empty-list message, or a load-error message.
     */
    public static View createLikesScreen(Context context, Host host, SocialPost socialPost) {
        LinearLayout LinearLayoutCreatePage = createPage(context, host, ResourceIds2.likesTitle, null);
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayoutCreatePage.addView(wrapInScroll(context, linearLayout));
        showLoading(context, linearLayout);
        host.getSocialApi().getFeedPostLikers(socialPost.postId, new HubApiService.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                // Clears the spinner before the rows or the empty message go in.
                linearLayout.removeAllViews();
                if (jsonArray.length() == 0) {
                    SocialViews.showEmptyMessage(context, linearLayout, ResourceIds2.likesEmpty);
                    return;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectOptJSONObject = jsonArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without a row.
                    if (jsonObjectOptJSONObject != null) {
                        // Each row uses a 36dp avatar. An empty or literal "null" avatar becomes
                        // null, and liked_at goes through parseTimestamp, so a missing value gives
                        // 0 and the row shows no time line.
                        View viewCreateUserRow = SocialViews.createUserRowWith(context, host, jsonObjectOptJSONObject.optString("user_id", ""), jsonObjectOptJSONObject.optString("user_name", ""), SocialViews.nullIfEmpty(jsonObjectOptJSONObject.optString("user_avatar", "")), SocialViews.parseTimestamp(jsonObjectOptJSONObject.optString("liked_at", "")), 36);
                        viewCreateUserRow.setPadding(0, SocialViews.dpValue(8), 0, SocialViews.dpValue(8));
                        linearLayout.addView(viewCreateUserRow);
                    }
                }
            }

            @Override
            public void onError(String message) {
                // showEmpty clears the spinner itself, so no removeAllViews is needed here.
                SocialViews.showEmptyMessage(context, linearLayout, ResourceIds2.likesLoadError);
            }
        });
        return LinearLayoutCreatePage;
    }

    /**
     * A null post opens the composer for a new post; a post opens it in edit mode. Edit mode
     * prefills the text, shows no photo controls and rejects empty text. New-post mode accepts
     * text, photos or both but not neither, and allows at most four photos. The send button in the
     * title bar routes to editFeedPost or createFeedPost.
     */
    public static View createComposer(Context context, Host host, SocialPost socialPost) {
        boolean isEdit = socialPost != null;
        // Shrunk JPEG bytes of the chosen photos, shared by the preview builder, the photo
        // callback, the remove chips and the send button; all of them touch it on the main thread.
        List arrayList = new ArrayList();
        View actionButton = ThemeUtils.createIconButton(context, EventIcons.drawSend(context, dp(22), ThemeUtils.iconColor()), context.getString(isEdit ? ResourceIds2.saveAction : ResourceIds2.publishAction));
        ViewGroup viewGroupCreatePage = createPage(context, host, isEdit ? ResourceIds2.editPostTitle : ResourceIds2.newPostTitle, actionButton);
        LinearLayout linearLayout = new LinearLayout(context);
        viewGroupCreatePage.addView(wrapInScroll(context, linearLayout));
        // With no account or no profile the row falls back to the default user name. A null user
        // id leaves it unclickable and a zero timestamp leaves out the time line.
        HubUser profile = host.getAccount() != null ? host.getAccount().getUserProfile() : null;
        linearLayout.addView(createUserRow(context, host, null, profile != null ? profile.getName() : null, profile != null ? profile.getAvatar() : null, 0L, 40));
        EditText editText = new EditText(context);
        editText.setHint(ResourceIds2.postTextHint);
        editText.setTextColor(ThemeUtils.textPrimary());
        editText.setHintTextColor(ThemeUtils.textSecondary());
        editText.setTextSize(DisplayUtils.applyScale(16.0f));
        editText.setTypeface(FontLoader.getDefaultRegular(context));
        editText.setInputType(147457);
        editText.setImeOptions(1073741824);
        editText.setMinLines(5);
        editText.setGravity(8388659);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dp(12));
        gradientDrawable.setColor(ThemeUtils.inputBackground());
        editText.setBackground(gradientDrawable);
        editText.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = dp(12);
        editText.setLayoutParams(layoutParams);
        // Only the existing text is prefilled; edits never show or change the post's photos.
        if (isEdit && socialPost.content != null) {
            editText.setText(socialPost.content);
        }
        linearLayout.addView(editText);
        // Status line below the form, hidden at first. It shows validation errors, the posting
        // message and send failures, and is hidden again once a photo is added.
        TextView textViewCreateText = createText(context, "", -1096636);
        textViewCreateText.setVisibility(8);
        textViewCreateText.setPadding(0, dp(8), 0, 0);
        if (!isEdit) {
            // New posts can carry up to four photos, previewed in a row above the add buttons
            LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setOrientation(0);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, dp(120));
            layoutParams2.topMargin = dp(12);
            linearLayout2.setLayoutParams(layoutParams2);
            linearLayout2.setVisibility(8);
            linearLayout.addView(linearLayout2);
            // Filled only after both buttons exist further down, so the preview builder must
            // tolerate null entries.
            TextView[] photoButtons = new TextView[2];
            // A one-element array lets the preview builder be called from the remove chips it
            // creates itself.
            Runnable[] runnableArr = new Runnable[1];
            // Always lays out four equal-weight slots, so one photo takes a quarter of the row
            // instead of stretching across it; only the first size slots get an image and a remove
            // chip.
            runnableArr[0] = () -> {
                linearLayout2.removeAllViews();
                int size = arrayList.size();
                linearLayout2.setVisibility(size == 0 ? 8 : 0);
                // Decode target for the previews, a third of the screen width: on a 1080 px wide
                // screen each photo is decoded for 360 px.
                int i = context.getResources().getDisplayMetrics().widthPixels / 3;
                boolean full = false;
                for (int i2 = 0; i2 < 4; i2++) {
                    FrameLayout frameLayout = new FrameLayout(context);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -1, 1.0f);
                    if (i2 > 0) {
                        layoutParams3.leftMargin = dp(6);
                    }
                    frameLayout.setLayoutParams(layoutParams3);
                    linearLayout2.addView(frameLayout);
                    if (i2 < size) {
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setBackgroundColor(ThemeUtils.inputBackground());
                        imageView.setClipToOutline(true);
                        imageView.setOutlineProvider(new RoundedOutlineProvider());
                        imageView.setContentDescription(context.getString(ResourceIds2.photoPositionFormat, Integer.valueOf(i2 + 1), Integer.valueOf(size)));
                        imageView.setImageBitmap(ImageCompressor.decodeSampledBitmap((byte[]) arrayList.get(i2), i));
                        frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                        View removeChip = ThemeUtils.createChip(context, context.getString(ResourceIds2.removePhoto), 0);
                        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(-2, -2, 81);
                        layoutParams4.bottomMargin = dp(6);
                        removeChip.setLayoutParams(layoutParams4);
                        removeChip.setClickable(true);
                        DisplayUtils.attachPressFeedback(removeChip);
                        // The chip keeps the slot index from the build time; the check below
                        // guards against a list that has shrunk since then.
                        int index = i2;
                        removeChip.setOnClickListener(view -> {
                            if (index < arrayList.size()) {
                                arrayList.remove(index);
                            }
                            // Rebuilding after removal shifts later photos one slot left and
                            // re-enables the add buttons if the list had been full.
                            runnableArr[0].run();
                        });
                        frameLayout.addView(removeChip);
                    }
                }
                // Four photos fill the list, so both add buttons are disabled and dimmed to 0.4
                // alpha; fewer restores full alpha.
                if (size >= 4) {
                    full = true;
                }
                for (TextView photoButton : photoButtons) {
                    if (photoButton != null) {
                        photoButton.setEnabled(!full);
                        photoButton.setAlpha(full ? 0.4f : 1.0f);
                    }
                }
            };
            GpxDetailView.PhotoCallback photoCallback = new GpxDetailView.PhotoCallback() {
                @Override
                public void onPhotoCancelled() {
                }

                @Override
                public void onPhotoReceived(GpxDetailView.Photo photo) {
                    // Ignores empty results and picks made while four photos are already held.
                    if (photo == null || photo.data == null || arrayList.size() >= 4) {
                        return;
                    }
                    byte[] photoData = photo.data;
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Shrinking runs off the main thread; a null result drops the photo with no
                    // message.
                    new Thread(() -> {
                        byte[] bArrShrinkForUpload = ImageCompressor.shrinkForUpload(photoData);
                        if (bArrShrinkForUpload == null) {
                            return;
                        }
                        // The list and the views are changed only on the main thread. The limit is
                        // checked again because two picks can be shrinking at once: with three
                        // photos held, both pass the first check, and only the first to arrive
                        // here is added.
                        handler.post(() -> {
                            if (arrayList.size() >= 4) {
                                return;
                            }
                            arrayList.add(bArrShrinkForUpload);
                            runnableArr[0].run();
                            // Hides an earlier message such as the empty-post error once a photo
                            // has been added.
                            textViewCreateText.setVisibility(8);
                        });
                    }, "FeedPost-PhotoResize").start();
                }
            };
            LinearLayout linearLayout3 = new LinearLayout(context);
            linearLayout3.setOrientation(0);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams3.topMargin = dp(12);
            linearLayout3.setLayoutParams(layoutParams3);
            TextView textViewMakeTintButton = TintHelper.makeTintButton(context, context.getString(ResourceIds2.pickFromGallery), -16730881, view -> host.pickPhoto(false, photoCallback));
            TextView textViewMakeTintButton2 = TintHelper.makeTintButton(context, context.getString(ResourceIds2.takePhoto), -16730881, view -> host.pickPhoto(true, photoCallback));
            textViewMakeTintButton.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, -2, 1.0f);
            layoutParams4.leftMargin = dp(10);
            textViewMakeTintButton2.setLayoutParams(layoutParams4);
            linearLayout3.addView(textViewMakeTintButton);
            linearLayout3.addView(textViewMakeTintButton2);
            linearLayout.addView(linearLayout3);
            photoButtons[0] = textViewMakeTintButton;
            photoButtons[1] = textViewMakeTintButton2;
        }
        linearLayout.addView(textViewCreateText);
        // Guards against double taps while a request is running; set before each request and
        // cleared by both answer callbacks.
        boolean[] sending = {false};
        actionButton.setOnClickListener(view -> {
            if (sending[0]) {
                return;
            }
            // Trimmed text decides emptiness, so a post of only spaces counts as empty.
            String strTrim = editText.getText() != null ? editText.getText().toString().trim() : "";
            if (isEdit) {
                if (strTrim.isEmpty()) {
                    textViewCreateText.setText(ResourceIds2.editEmptyError);
                    textViewCreateText.setVisibility(0);
                    return;
                } else {
                    sending[0] = true;
                    // On success CommentCallback writes the trimmed text back into this same post
                    // object.
                    host.getSocialApi().editFeedPost(socialPost.postId, strTrim, new CommentCallback(sending, host, socialPost, strTrim, textViewCreateText));
                    return;
                }
            }
            // For a new post, photos without text are enough.
            if (strTrim.isEmpty() && arrayList.isEmpty()) {
                textViewCreateText.setText(ResourceIds2.postEmptyError);
                textViewCreateText.setVisibility(0);
            } else {
                sending[0] = true;
                // The posting message uses the secondary colour; showSendError switches back to
                // the error colour if the request fails.
                textViewCreateText.setText(ResourceIds2.postingStatus);
                textViewCreateText.setTextColor(ThemeUtils.textSecondary());
                textViewCreateText.setVisibility(0);
                // A fresh list of the same byte arrays is sent, so removing a preview afterwards
                // does not change what is being uploaded; every photo is sent as image/jpeg.
                host.getSocialApi().createFeedPost(strTrim, new ArrayList(arrayList), "image/jpeg", new PostCallback(sending, host, textViewCreateText, context));
            }
        });
        return viewGroupCreatePage;
    }

    /**
     * Resolves the title string resource and builds the page through createPageWithTitle.
     */
    public static LinearLayout createPage(Context context, Host host, int titleRes, View action) {
        return createPageWithTitle(context, host, context.getString(titleRes), action);
    }

    /**
     * A vertical page filling its frame: title bar with back button, title and optional action,
     * then a divider; callers append their body below. The page is clickable so touches on its
     * empty areas stop here and do not reach views beneath it.
     */
    public static LinearLayout createPageWithTitle(Context context, Host host, CharSequence title, View action) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundColor(ThemeUtils.pageBackground());
        linearLayout.setClickable(true);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        LinearLayout linearLayout2 = new LinearLayout(context);
        UiStyles.styleBar(linearLayout2);
        ImageButton imageButton = new ImageButton(context);
        imageButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(imageButton);
        imageButton.setContentDescription(context.getString(ResourceIds2.back));
        imageButton.setOnClickListener(view2 -> host.goBack());
        linearLayout2.addView(imageButton);
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(ThemeUtils.textPrimary());
        textView.setTextSize(DisplayUtils.applyScale(18.0f));
        textView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(textView);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title take the space left between the back button and
        // the action, cutting long titles with an ellipsis.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout2.addView(textView);
        if (action != null) {
            linearLayout2.addView(action);
        }
        linearLayout.addView(linearLayout2);
        linearLayout.addView(UiStyles.createDivider(context));
        return linearLayout;
    }

    /**
     * Avatar plus a name column, with a relative time line only when timestamp is above zero. A
     * null or empty name shows the default user name. Avatar and name open the profile only for a
     * non-empty user id other than "system"; otherwise the row stays unclickable.
     */
    public static LinearLayout createUserRow(Context context, Host host, String userId, String userName, String avatarUrl, long timestamp, int sizeDp) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        HubFeedView.bindAvatar(imageView, avatarUrl, userName, dp(sizeDp));
        linearLayout.addView(imageView);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.leftMargin = dp(10);
        linearLayout2.setLayoutParams(layoutParams);
        linearLayout2.addView(createSingleLineText(context, (userName == null || userName.isEmpty()) ? context.getString(ResourceIds2.defaultUserName) : userName));
        if (timestamp > 0) {
            TextView textViewCreateMetaText = HubFeedView.createMetaText(context);
            textViewCreateMetaText.setText(HubFeedView.formatRelativeTime(timestamp));
            textViewCreateMetaText.setTextColor(ThemeUtils.textSecondary());
            linearLayout2.addView(textViewCreateMetaText);
        }
        linearLayout.addView(linearLayout2);
        if (userId != null && !userId.isEmpty() && !"system".equals(userId)) {
            View.OnClickListener onClickListener = view -> {
                host.openProfile(userId);
            };
            imageView.setOnClickListener(onClickListener);
            linearLayout2.setOnClickListener(onClickListener);
        }
        return linearLayout;
    }

    /**
     * Body text in the regular font at a scaled 15 sp, in the given colour.
     */
    public static TextView createText(Context context, CharSequence text, int color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(DisplayUtils.applyScale(15.0f));
        textView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(textView);
        return textView;
    }

    /**
     * Name-style text: primary colour, default typeface, one line cut with an ellipsis.
     */
    public static TextView createSingleLineText(Context context, CharSequence text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(ThemeUtils.textPrimary());
        textView.setTextSize(DisplayUtils.applyScale(15.0f));
        textView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(textView);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Replaces everything in the layout with one centred message, so it also clears a spinner or
     * old rows.
     */
    public static void showEmpty(Context context, LinearLayout linearLayout, int messageRes) {
        linearLayout.removeAllViews();
        TextView textViewCreateText = createText(context, context.getString(messageRes), ThemeUtils.textSecondary());
        textViewCreateText.setGravity(17);
        textViewCreateText.setPadding(dp(16), dp(32), dp(16), dp(32));
        linearLayout.addView(textViewCreateText, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Replaces the layout's children with a 32dp spinner centred in a 96dp tall box.
     */
    public static void showLoading(Context context, LinearLayout linearLayout) {
        linearLayout.removeAllViews();
        FrameLayout frameLayout = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(dp(32), dp(32), 17));
        linearLayout.addView(frameLayout, new LinearLayout.LayoutParams(-1, dp(96)));
    }

    /**
     * Also sets the given layout's orientation, padding and parameters, so callers may pass a bare
     * LinearLayout. The zero height with weight 1 makes the scroll view take the space left
     * between the title bar and anything added after it, such as a composer card.
     */
    public static ScrollView wrapInScroll(Context context, LinearLayout linearLayout) {
        ScrollView scrollView = new ScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dp(12), dp(10), dp(12), dp(16));
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // The column goes through CenteredContainer.wrap with 760, the same value wrapInCard
        // passes.
        scrollView.addView(LayoutHelper.CenteredContainer.wrap(context, linearLayout, 760));
        return scrollView;
    }

    /**
     * Bottom card for a composer: the view gets full width inside a padded column, on the bar
     * background.
     */
    public static View wrapInCard(Context context, View view) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dp(12), dp(8), dp(8), dp(8));
        linearLayout.addView(view, new LinearLayout.LayoutParams(-1, -2));
        View viewWrap = LayoutHelper.CenteredContainer.wrap(context, linearLayout, 760);
        viewWrap.setBackgroundColor(ThemeUtils.barBackground());
        return viewWrap;
    }

    /**
     * Adapts Host to the comment thread's own host: dialogs go into the host's root frame, and
     * opening a rider opens that user's profile.
     */
    public static HubThreadView.Host asCommentHost(final Host host) {
        return new HubThreadView.Host() {
            @Override
            public FrameLayout dialogHost() {
                return host.getRoot();
            }

            @Override
            public void openPhoto(String url) {
                host.openPhoto(url);
            }

            @Override
            public void openRider(String userId) {
                host.openProfile(userId);
            }
        };
    }

    /**
     * Turns null, empty and the literal text "null" into null, so an absent avatar read as a JSON
     * string is treated as missing. Any other string is returned unchanged.
     */
    public static String cleanString(String str) {
        if (str == null || str.isEmpty() || "null".equals(str)) {
            return null;
        }
        return str;
    }

    /**
     * A whole-number string is taken as epoch seconds and turned into milliseconds, so "1000"
     * gives 1000000. Anything else is handed to SocialPost.parseDate. Null or empty gives 0, which
     * createUserRow treats as no time.
     */
    public static long parseTimestampMillis(String str) {
        if (str == null || str.isEmpty()) {
            return 0L;
        }
        // Numeric values are epoch seconds; anything else is parsed as a date string
        try {
            return Long.parseLong(str) * 1000;
        } catch (NumberFormatException e) {
            return SocialPost.parseDate(str);
        }
    }

    /**
     * Viewer for one URL; with a single photo there is no counter and there are no arrows.
     */
    public static View createSinglePhotoViewer(Context context, Runnable runnable, String url) {
        return createPhotoViewer(context, runnable, Collections.singletonList(url), 0);
    }

    /**
     * A horizontal RecyclerView with a PagerSnapHelper shows one photo per page, starting at
     * startIndex. The runnable is the close action, run by the back button, by a tap on a photo
     * and by a tap on the background. With more than one photo a counter and previous and next
     * arrows are added, and the current index is kept in step by the arrows and by scrolling.
     */
    public static View createPhotoViewer(final Context context, final Runnable runnable, List<String> list, int startIndex) {
        // A null list gives a viewer with no pages.
        if (list == null) {
            list = Collections.emptyList();
        }
        final int size = list.size();
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(-16777216);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        RecyclerView recyclerView = new RecyclerView(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, 0, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setOverScrollMode(2);
        final List<String> list2 = list;
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                imageView.setOnClickListener(view -> {
                    runnable.run();
                });
                return new RecyclerView.ViewHolder(imageView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView imageView = (ImageView) holder.itemView;
                // Clears the recycled view's old image so it does not show the previous photo
                // while the new one loads.
                imageView.setImageDrawable(null);
                Context context2 = context;
                int count = size;
                // With several photos the description states the position, such as 2 of 3; a
                // single photo gets the plain photo description.
                imageView.setContentDescription(count > 1 ? context2.getString(ResourceIds2.photoPositionFormat, Integer.valueOf(position + 1), Integer.valueOf(size)) : context2.getString(ResourceIds2.photoDescription));
                ImageLoader.getInstance().load(list2.get(position), imageView, 0);
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        frameLayout.addView(recyclerView, new FrameLayout.LayoutParams(-1, -1));
        // clampIndex is called here with 0 and by the arrow buttons with -1 and 1, each time with
        // the photo count last.
        final int iClampIndex = TileLayouts.clampIndex(startIndex, 0, size);
        linearLayoutManager.scrollToPosition(iClampIndex);
        ImageButton imageButton = new ImageButton(context);
        imageButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(imageButton);
        imageButton.setContentDescription(context.getString(ResourceIds2.back));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp(48), dp(48), 8388659);
        layoutParams.setMargins(dp(14), dp(12), 0, 0);
        imageButton.setLayoutParams(layoutParams);
        imageButton.setOnClickListener(view -> {
            runnable.run();
        });
        frameLayout.addView(imageButton);
        // Counter and arrows exist only when there is more than one photo.
        if (size > 1) {
            // The current index in a one-element array, shared by the arrow listeners, the scroll
            // listener and the refresh runnable.
            final int[] current = {iClampIndex};
            final TextView textView = new TextView(context);
            textView.setTextColor(-1);
            textView.setTextSize(DisplayUtils.applyScale(16.0f));
            textView.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(textView);
            textView.setShadowLayer(dp(4), 0.0f, 0.0f, -872415232);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2, 49);
            layoutParams2.topMargin = dp(22);
            textView.setLayoutParams(layoutParams2);
            frameLayout.addView(textView);
            final ImageButton imageButton2 = new ImageButton(context);
            imageButton2.setImageDrawable(DisplayUtils.createChevronLeft(context));
            UiStyles.styleIconButton(imageButton2);
            imageButton2.setContentDescription(context.getString(ResourceIds2.previousPhoto));
            FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(dp(48), dp(48), 8388627);
            layoutParams3.leftMargin = dp(14);
            imageButton2.setLayoutParams(layoutParams3);
            frameLayout.addView(imageButton2);
            final ImageButton imageButton3 = new ImageButton(context);
            imageButton3.setImageDrawable(DisplayUtils.createChevronRight(context));
            UiStyles.styleIconButton(imageButton3);
            imageButton3.setContentDescription(context.getString(ResourceIds2.nextPhoto));
            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(dp(48), dp(48), 8388629);
            layoutParams4.rightMargin = dp(14);
            imageButton3.setLayoutParams(layoutParams4);
            frameLayout.addView(imageButton3);
            // Refreshes the page counter and hides the arrows at either end
            final Runnable[] runnableArr = new Runnable[1];
            runnableArr[0] = () -> {
                textView.setText(context.getString(ResourceIds2.photoCounterFormat, Integer.valueOf(current[0] + 1), Integer.valueOf(size)));
                // With three photos, index 0 hides the previous arrow and shows next; index 2
                // shows previous and hides next. Hidden arrows keep their place in the layout.
                imageButton2.setVisibility(current[0] > 0 ? 0 : 4);
                imageButton3.setVisibility(current[0] >= size - 1 ? 4 : 0);
            };
            runnableArr[0].run();
            // The index changes at once rather than after the scroll settles, so quick repeated
            // taps keep stepping from the new index.
            imageButton2.setOnClickListener(view -> {
                int iClampIndex2 = TileLayouts.clampIndex(current[0], -1, size);
                current[0] = iClampIndex2;
                recyclerView.smoothScrollToPosition(iClampIndex2);
                runnableArr[0].run();
            });
            imageButton3.setOnClickListener(view -> {
                int iClampIndex2 = TileLayouts.clampIndex(current[0], 1, size);
                current[0] = iClampIndex2;
                recyclerView.smoothScrollToPosition(iClampIndex2);
                runnableArr[0].run();
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView scrolledView, int state) {
                    int firstVisible;
                    // Acts only when scrolling has come to rest and some page is fully visible; a
                    // swipe then sets the current index from that page.
                    if (state != 0 || (firstVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                        return;
                    }
                    current[0] = firstVisible;
                    runnableArr[0].run();
                }
            });
        }
        // Taps on the black background outside the pager also close the viewer.
        frameLayout.setClickable(true);
        frameLayout.setOnClickListener(view2 -> {
            runnable.run();
        });
        return frameLayout;
    }

    /**
     * Card for one post: author row, trimmed text with clickable links, and a photo collage when
     * there are images. Award posts show the award author name and pass no user id, so their
     * author row is not clickable. Whitespace-only text adds no text view.
     */
    public static View createPostCard(Context context, Host host, SocialPost socialPost) {
        String string;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setBackground(ThemeUtils.cardBackground(14));
        linearLayout.setPadding(dp(12), dp(10), dp(12), dp(12));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = dp(6);
        linearLayout.setLayoutParams(layoutParams);
        Context context2 = context;
        Host host2 = host;
        if (socialPost.awardPost) {
            string = null;
        } else {
            string = socialPost.userId;
        }
        SocialPost socialPost2 = socialPost;
        linearLayout.addView(createUserRow(context2, host2, string, socialPost.awardPost ? context.getString(ResourceIds2.awardAuthorName) : socialPost2.userName, socialPost2.userAvatar, socialPost2.createdAtMillis, 36));
        if (socialPost2.content != null && !socialPost2.content.trim().isEmpty()) {
            TextView textViewCreateText = createText(context, socialPost2.content.trim(), ThemeUtils.textPrimary());
            textViewCreateText.setLinkTextColor(ThemeUtils.accentColor());
            Linkify.addLinks(textViewCreateText, 1);
            textViewCreateText.setPadding(0, dp(8), 0, 0);
            linearLayout.addView(textViewCreateText);
        }
        if (!socialPost2.images.isEmpty()) {
            PhotoCollageView photoCollageView = new PhotoCollageView(context, 10);
            // A single photo gets a 160dp collage, two or more a 200dp one.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, dp(socialPost2.images.size() == 1 ? 160 : 200));
            layoutParams2.topMargin = dp(8);
            photoCollageView.setLayoutParams(layoutParams2);
            // The tapped index goes to host.openPhotoAt with the post's full image list.
            photoCollageView.setOnPhotoTap(i -> {
                host.openPhotoAt(socialPost2.images, i);
            });
            photoCollageView.setUrls(socialPost2.images);
            linearLayout.addView(photoCollageView);
        }
        return linearLayout;
    }

    /**
     * Delegates to showEmpty; the likes callback and LoadCallback use this name.
     */
    public static void showEmptyMessage(Context context, LinearLayout linearLayout, int messageRes) {
        showEmpty(context, linearLayout, messageRes);
    }

    /**
     * Delegates to showLoading; FeedPage.loadPage uses this name.
     */
    public static void showLoadingState(Context context, LinearLayout linearLayout) {
        showLoading(context, linearLayout);
    }

    /**
     * Delegates to createPage; FeedPage builds its root through it.
     */
    public static LinearLayout createPageRes(Context context, Host host, int titleRes, View action) {
        return createPage(context, host, titleRes, action);
    }

    /**
     * Delegates to createUserRow; the likes callback uses this name.
     */
    public static LinearLayout createUserRowWith(Context context, Host host, String userId, String userName, String avatarUrl, long timestamp, int sizeDp) {
        return createUserRow(context, host, userId, userName, avatarUrl, timestamp, sizeDp);
    }

    /**
     * Delegates to wrapInScroll for FeedPage.
     */
    public static ScrollView wrapScroll(Context context, LinearLayout linearLayout) {
        return wrapInScroll(context, linearLayout);
    }

    /**
     * Delegates to dp for the nested types.
     */
    public static int dpValue(int value) {
        return dp(value);
    }

    /**
     * Delegates to cleanString.
     */
    public static String nullIfEmpty(String str) {
        return cleanString(str);
    }

    /**
     * Delegates to parseTimestampMillis.
     */
    public static long parseTimestamp(String str) {
        return parseTimestampMillis(str);
    }

    /**
     * Every size in this file goes through here, via DisplayUtils.getScaledPx.
     */
    public static int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    /**
     * The notification inbox: a tab bar with "you" and "following" chips plus a mark-all-read
     * button, over a scrolling list of grouped notifications loaded one page at a time. Its fields
     * are shared with LoadCallback, which fills the list, sets the cursor and resets unread counts
     * after each reset load.
     */
    public static final class FeedPage {
        public final Context context;
        /**
         * Tab key sent to the server; starts on "you".
         */
        public String currentTab = "you";
        public final LinearLayout feedList;
        public final Host host;
        /**
         * The "more" button at the end of the list, or null when there is none. LoadCallback
         * compares it with the one it saw at request time to drop stale answers.
         */
        public View loadingView;
        /**
         * Cursor for the next page; 0 asks for the first page and also means no further page.
         */
        public long nextCursor = 0;
        public final LinearLayout root;
        public final LinearLayout tabBar;
        /**
         * Set when "more" is tapped and cleared by either answer, so repeated taps send only one
         * request.
         */
        public boolean loading = false;
        /**
         * Unread badges for the two tabs, set from a reset load and lowered locally as rows are
         * read.
         */
        public int youCount = 0;
        public int followingCount = 0;

        public FeedPage(Context context, Host host) {
            this.context = context;
            this.host = host;
            // The page is titled with the notifications title string.
            this.root = SocialViews.createPageRes(context, host, ResourceIds2.notificationsTitle, null);
            LinearLayout linearLayout = new LinearLayout(context);
            this.tabBar = linearLayout;
            linearLayout.setOrientation(0);
            linearLayout.setGravity(16);
            linearLayout.setPadding(SocialViews.dpValue(12), SocialViews.dpValue(10), SocialViews.dpValue(12), 0);
            this.root.addView(linearLayout);
            LinearLayout linearLayout2 = new LinearLayout(context);
            this.feedList = linearLayout2;
            this.root.addView(SocialViews.wrapScroll(context, linearLayout2));
            // Tabs are built first with zero counts; the reset load then fills in the current
            // tab's count.
            rebuildTabs();
            loadPage(true);
        }

        /**
         * Rebuilds the whole tab bar, because each chip's label carries its count. A zero-height
         * weighted spacer pushes the mark-all-read button to the right end.
         */
        public void rebuildTabs() {
            this.tabBar.removeAllViews();
            this.tabBar.addView(createTab("you", ResourceIds2.tabYou, this.youCount));
            this.tabBar.addView(createTab("following", ResourceIds2.tabFollowing, this.followingCount));
            View view = new View(this.context);
            this.tabBar.addView(view, new LinearLayout.LayoutParams(0, 1, 1.0f));
            TextView markReadButton = ThemeUtils.createTextButton(this.context, this.context.getString(ResourceIds2.markAllRead), view2 -> {
                // Counts and highlights are cleared at once, without waiting for the server's
                // answer.
                this.host.getSocialApi().markNotificationsRead();
                this.youCount = 0;
                this.followingCount = 0;
                rebuildTabs();
                for (int i = 0; i < this.feedList.getChildCount(); i++) {
                    Object tag = this.feedList.getChildAt(i).getTag();
                    // Only notification rows carry a NotificationGroup tag, so the "more" button
                    // and message views are skipped.
                    if (tag instanceof NotificationGroup) {
                        clearHighlight(this.feedList.getChildAt(i), (NotificationGroup) tag);
                    }
                }
            });
            this.tabBar.addView(markReadButton);
        }

        /**
         * One row per notification group, tagged with its group so mark-all-read can find it.
         * Unread groups get an accent outline at least 1 px wide. The avatar comes from the first
         * actor; with no actors it gets a null avatar and an empty name. The row is clickable only
         * when the group's target kind is not "none".
         */
        public View createItemRow(final NotificationGroup notificationGroup) {
            LinearLayout linearLayout = new LinearLayout(this.context);
            linearLayout.setOrientation(0);
            linearLayout.setGravity(16);
            linearLayout.setPadding(SocialViews.dpValue(10), SocialViews.dpValue(10), SocialViews.dpValue(10), SocialViews.dpValue(10));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.bottomMargin = SocialViews.dpValue(6);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setTag(notificationGroup);
            GradientDrawable gradientDrawable = ThemeUtils.cardBackground(12);
            if (notificationGroup.unread) {
                gradientDrawable.setStroke(Math.max(1, SocialViews.dpValue(1)), ThemeUtils.accentColor());
            }
            linearLayout.setBackground(gradientDrawable);
            ImageView imageView = new ImageView(this.context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(SocialViews.dpValue(40), SocialViews.dpValue(40)));
            NotificationGroup.Actor actor = notificationGroup.actors.isEmpty() ? null : notificationGroup.actors.get(0);
            HubFeedView.bindAvatar(imageView, actor != null ? actor.avatar : null, actor != null ? actor.name : "", SocialViews.dpValue(40));
            linearLayout.addView(imageView);
            LinearLayout linearLayout2 = new LinearLayout(this.context);
            linearLayout2.setOrientation(1);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
            layoutParams2.leftMargin = SocialViews.dpValue(10);
            linearLayout2.setLayoutParams(layoutParams2);
            linearLayout2.addView(SocialViews.createStyledText(this.context, notificationGroup.message(this.context), ThemeUtils.textPrimary()));
            List<String> listChildTitles = notificationGroup.childTitles(3);
            // Up to three child titles joined with " · " are preferred; otherwise the trimmed
            // preview is used, and an empty result adds no line.
            String strTrim = !listChildTitles.isEmpty() ? TextUtils.join(" · ", listChildTitles) : notificationGroup.preview.trim();
            if (!strTrim.isEmpty()) {
                TextView textViewCreateText = SocialViews.createStyledText(this.context, SocialPost.stripHtml(strTrim), ThemeUtils.textSecondary());
                textViewCreateText.setMaxLines(2);
                textViewCreateText.setEllipsize(TextUtils.TruncateAt.END);
                linearLayout2.addView(textViewCreateText);
            }
            TextView textViewCreateMetaText = HubFeedView.createMetaText(this.context);
            textViewCreateMetaText.setText(HubFeedView.formatRelativeTime(notificationGroup.timestamp));
            textViewCreateMetaText.setTextColor(ThemeUtils.textSecondary());
            linearLayout2.addView(textViewCreateMetaText);
            linearLayout.addView(linearLayout2);
            final NotificationGroup.NavTarget navTargetTarget = notificationGroup.target();
            if (!"none".equals(navTargetTarget.kind)) {
                linearLayout.setClickable(true);
                linearLayout.setFocusable(true);
                DisplayUtils.attachPressFeedback(linearLayout);
                linearLayout.setOnClickListener(view -> {
                    // Marks only this group's ids as read and lowers the badge of its lane by one,
                    // never below zero. Any lane other than "following" counts against the "you"
                    // badge. Navigation follows whether the group was unread or not.
                    if (notificationGroup.unread) {
                        this.host.getSocialApi().markNotificationsRead(notificationGroup.ids);
                        if ("following".equals(notificationGroup.lane)) {
                            this.followingCount = Math.max(0, this.followingCount - 1);
                        } else {
                            this.youCount = Math.max(0, this.youCount - 1);
                        }
                        clearHighlight(linearLayout, notificationGroup);
                        rebuildTabs();
                    }
                    handleAction(notificationGroup, navTargetTarget);
                });
            }
            return linearLayout;
        }

        /**
         * The chip label is the tab name, two spaces and the count, capped at 99+: a count of 7
         * appends "  7", 150 appends "  99+", and 0 appends nothing. The current tab's chip is
         * drawn in the selected style.
         */
        public TextView createTab(final String tabKey, int labelRes, int count) {
            final String string = this.context.getString(labelRes) + (count > 0 ? "  " + (count > 99 ? "99+" : String.valueOf(count)) : "");
            TextView tabView = ThemeUtils.createChip(this.context, string, tabKey.equals(this.currentTab) ? 1 : 0);
            tabView.setPadding(SocialViews.dpValue(14), SocialViews.dpValue(8), SocialViews.dpValue(14), SocialViews.dpValue(8));
            tabView.setMinHeight(SocialViews.dpValue(40));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.rightMargin = SocialViews.dpValue(8);
            tabView.setLayoutParams(layoutParams);
            tabView.setClickable(true);
            tabView.setFocusable(true);
            DisplayUtils.attachPressFeedback(tabView);
            tabView.setOnClickListener(view -> {
                // Tapping the tab already shown does nothing; another tab becomes current, is
                // redrawn and reloaded from the start.
                if (tabKey.equals(this.currentTab)) {
                    return;
                }
                this.currentTab = tabKey;
                rebuildTabs();
                loadPage(true);
            });
            return tabView;
        }

        /**
         * A reset starts over from cursor 0, forgets the "more" button and shows a spinner in
         * place of the list. Without a reset the current cursor is used and the list stays, for
         * LoadCallback to append to.
         */
        public void loadPage(boolean reset) {
            if (reset) {
                this.nextCursor = 0L;
                this.loadingView = null;
                this.feedList.removeAllViews();
                SocialViews.showLoadingState(this.context, this.feedList);
            }
            // The tab at request time is handed to LoadCallback, which drops the answer if the
            // user has switched tabs meanwhile.
            final String tab = this.currentTab;
            this.host.getSocialApi().getNotificationGroups(this.currentTab, this.nextCursor, new LoadCallback(this, tab, reset));
        }

        /**
         * Replaces the background with a plain card without the outline, and clears the group's
         * flag so a later tap does not mark it again.
         */
        public void clearHighlight(View view, NotificationGroup notificationGroup) {
            notificationGroup.unread = false;
            view.setBackground(ThemeUtils.cardBackground(12));
        }

        /**
         * Routes a tapped notification by target kind: thread, item, live or rider; any other kind
         * does nothing. A thread target with an empty extra opens with no focused comment. An item
         * target becomes a minimal SocialPost carrying only type, reference type, id and title.
         */
        public void handleAction(NotificationGroup notificationGroup, NotificationGroup.NavTarget navTarget) {
            String kind = navTarget.kind;
            switch (kind) {
                case "thread":
                    this.host.openThreadItem(navTarget.targetType, navTarget.targetId, notificationGroup.title, navTarget.extra.isEmpty() ? null : navTarget.extra);
                    break;
                case "item":
                    SocialPost socialPost = new SocialPost();
                    socialPost.type = NotificationGroup.singularKind(navTarget.targetType);
                    socialPost.referenceType = socialPost.type;
                    socialPost.referenceId = navTarget.targetId;
                    socialPost.referenceTitle = notificationGroup.title;
                    this.host.openPost(socialPost);
                    break;
                case "live":
                    this.host.openLive(navTarget.targetId);
                    break;
                case "rider":
                    this.host.openProfile(navTarget.targetId);
                    break;
            }
        }
    }

    /**
     * Delegates to createText; FeedPage rows use this name.
     */
    public static TextView createStyledText(Context context, CharSequence charSequence, int color) {
        return createText(context, charSequence, color);
    }

    /** The composer's edit answer: the post takes the new text and the page closes onto the refreshed feed. */
    static final class CommentCallback implements HubApiService.StringCallback {
        /**
         * The composer's in-flight flag, cleared on either answer so the button works again.
         */
        private final boolean[] sending;
        private final Host host;
        private final SocialPost post;
        private final String text;
        private final TextView status;

        CommentCallback(boolean[] sending, Host host, SocialPost post, String text, TextView status) {
            this.sending = sending;
            this.host = host;
            this.post = post;
            this.text = text;
            this.status = status;
        }

        /**
         * Writes the new text into the caller's post object, then leaves the composer before
         * asking the host to refresh.
         */
        @Override
        public void onSuccess(String data) {
            sending[0] = false;
            post.content = text;
            host.goBack();
            host.refresh();
        }

        /**
         * Leaves the composer open with its text so the user can retry.
         */
        @Override
        public void onError(String error) {
            sending[0] = false;
            showSendError(status, error);
        }
    }

    /** The composer's publish answer: the page closes onto the refreshed feed; a failure is shown under the text. */
    static final class PostCallback implements HubApiService.FeedPostCallback {
        /**
         * The composer's in-flight flag, cleared on either answer.
         */
        private final boolean[] sending;
        private final Host host;
        private final TextView status;

        PostCallback(boolean[] sending, Host host, TextView status, Context context) {
            this.sending = sending;
            this.host = host;
            this.status = status;
        }

        /**
         * Leaves the composer, then asks the host to refresh.
         */
        @Override
        public void onSuccess(SocialPost post) {
            sending[0] = false;
            host.goBack();
            host.refresh();
        }

        /**
         * The composer stays open with its text and photos for another try.
         */
        @Override
        public void onError(String message) {
            sending[0] = false;
            showSendError(status, message);
        }
    }

    /**
     * Shows the server's message when there is one, otherwise the generic load-failure string. The
     * colour is reset to the one the status line starts with, because the posting message switched
     * it to secondary.
     */
    static void showSendError(TextView status, String message) {
        status.setText(message != null && !message.isEmpty() ? message : status.getContext().getString(ResourceIds2.post_load_failed));
        status.setTextColor(-1096636);
        status.setVisibility(0);
    }

    /**
     * One page of the notification inbox for a tab: the rows go under the list, a "more" row follows while the
     * server gives a next cursor, and a reset counts the tab's unread groups. An answer for a tab the rider has
     * left is dropped.
     */
    static final class LoadCallback implements HubApiService.JsonCallback {
        private final FeedPage page;
        private final String tab;
        private final boolean reset;
        private final View moreView;

        LoadCallback(FeedPage page, String tab, boolean reset) {
            this.page = page;
            this.tab = tab;
            this.reset = reset;
            // The "more" button present when this request was made; a later reset or another load
            // replaces page.loadingView, so a mismatch marks this answer as stale.
            this.moreView = page.loadingView;
        }

        @Override
        public void onJson(JSONObject response) {
            // Answers for a tab the user has left are ignored.
            if (!tab.equals(page.currentTab)) return;
            if (!reset && page.loadingView != moreView) return;
            page.loading = false;
            // A reset removes the spinner and any older rows; a later page removes only the "more"
            // button before its rows go in.
            if (reset) page.feedList.removeAllViews();
            else if (page.loadingView != null) page.feedList.removeView(page.loadingView);
            page.loadingView = null;
            List<NotificationGroup> groups = NotificationGroup.parseGroups(response);
            // Only an empty first page shows the empty message; an empty later page just adds
            // nothing.
            if (reset && groups.isEmpty()) {
                showEmptyMessage(page.context, page.feedList, ResourceIds2.feedEmpty);
                return;
            }
            // Unread groups are counted on this page only. After a reset that count becomes the
            // tab's badge, so a first page of 5 groups with 2 unread sets the badge to 2, whatever
            // later pages hold.
            int unread = 0;
            for (NotificationGroup group : groups) {
                if (group.unread) unread++;
                page.feedList.addView(page.createItemRow(group));
            }
            if (reset) {
                if ("following".equals(tab)) page.followingCount = unread; else page.youCount = unread;
                page.rebuildTabs();
            }
            // A missing next_before gives 0, which ends paging with no "more" button.
            page.nextCursor = response.optLong("next_before", 0L);
            if (page.nextCursor > 0) {
                // The "more" button starts the next page with no reset, after setting the loading
                // flag that blocks repeat taps.
                page.loadingView = ThemeUtils.createTextButton(page.context, page.context.getString(com.renvaren.dmdplayground.R.string.hub_thread_more), v -> {
                    if (!page.loading) {
                        page.loading = true;
                        page.loadPage(false);
                    }
                });
                page.feedList.addView(page.loadingView);
            }
        }

        @Override
        public void onError(String error) {
            // Same staleness checks as a success. A failed reset shows the failure message; a
            // failed later page keeps the "more" button, and with the flag cleared it can be
            // tapped again.
            if (!tab.equals(page.currentTab)) return;
            if (!reset && page.loadingView != moreView) return;
            page.loading = false;
            if (reset) showEmptyMessage(page.context, page.feedList, ResourceIds2.feedLoadFailed);
        }
    }

    /** Rounds a photo thumbnail's corners. */
    static final class RoundedOutlineProvider extends android.view.ViewOutlineProvider {
        /**
         * Rounds the whole view bounds with a 10dp radius; the composer's previews turn on outline
         * clipping so their images follow this shape.
         */
        @Override
        public void getOutline(View view, android.graphics.Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(10));
        }
    }
}
