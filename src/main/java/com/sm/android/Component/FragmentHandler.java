/*
 * Builds fragments and dialog fragments that need launch parameters. Each static factory creates
 * the instance with its no-argument constructor, packs the parameters into a fresh Bundle under
 * the key constants below, and attaches it with setArguments before returning it. The target
 * fragments read the same constants back, as the get-email, get-username and proceed dialogs do in
 * onCreateDialog, so these constants are the whole contract between writer and reader. Because the
 * values travel as arguments rather than constructor parameters, Android can recreate the fragment
 * later and still hand it the same values. No state is kept between calls, and each call yields a
 * new instance.
 */
package com.sm.android.Component;

import android.os.Bundle;

import com.sm.android.Task.HttpModifyUserDataFragTask;

public class FragmentHandler {

    /**
     * Keys are grouped by the fragment that reads them. A reader must use both the same constant
     * and the getter that matches the type written here, so the dialog type stored with putInt has
     * to be read with getInt, while header and msg are strings.
     */
    public static final String ALERT_DIALOG_FRAGMENT_DIALOG_TYPE = "cram.alert.dialog.fragment.dialog.type";
    public static final String ALERT_DIALOG_FRAGMENT_HEADER = "cram.alert.dialog.fragment.header";
    public static final String ALERT_DIALOG_FRAGMENT_MSG = "cram.alert.dialog.fragment.msg";

    public static final String SIMPLE_DIALOG_FRAGMENT_DIALOG_TYPE = "cram.simple.dialog.fragment.dialog.type";
    public static final String SIMPLE_DIALOG_FRAGMENT_HEADER = "cram.simple.dialog.fragment.header";
    public static final String SIMPLE_DIALOG_FRAGMENT_MSG = "cram.simple.dialog.fragment.msg";

    /**
     * ProceedDialogFragment calls isEmpty() on the header it reads under this key, so callers must
     * pass a non-null header. An empty string means no title is set on the dialog.
     */
    public static final String PROCEED_DIALOG_FRAGMENT_HEADER = "cram.proceed.dialog.fragment.header";
    public static final String PROCEED_DIALOG_FRAGMENT_MSG = "cram.proceed.dialog.fragment.msg";

    /**
     * GetEmailDialogFragment calls isEmpty() on this value, so a null msg fails there. An empty
     * msg leaves the layout's own description text in place.
     */
    public static final String GET_EMAIL_DIALOG_FRAGMENT_MSG = "cram.get.email.dialog.fragment.msg";

    /**
     * GetUserNameDialogFragment handles this value the same way: null fails, and an empty string
     * keeps the layout's description text.
     */
    public static final String GET_USERNAME_DIALOG_FRAGMENT_MSG = "cram.get.username.dialog.fragment.msg";

    public static final String DASH_BOARD_CURRENT_POSITION_URI = "cram.dash.board.current.position.uri";

    public static final String CARD_VIEW_DIALOG_FRAGMENT_IMAGE = "cram.card.view.dialog.fragment.image";
    public static final String CARD_VIEW_DIALOG_FRAGMENT_TEXT = "cram.card.view.dialog.fragment.text";
    public static final String CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT = "cram.card.view.dialog.fragment.input.text";

    public static final String DUMMY_FRAGMENT_TXT = "cram.dummy.fragment.txt";

    public static final String CARD_PAGE_FRONT_TEXT = "cram.card.page.front.text";
    public static final String CARD_PAGE_FRONT_IMAGE = "cram.card.page.front.image";
    public static final String CARD_PAGE_BACK_TEXT = "cram.card.page.back.text";
    public static final String CARD_PAGE_BACK_IMAGE = "cram.card.page.back.image";
    /**
     * Stored with putBoolean, unlike every other card page key, which all hold strings.
     */
    public static final String CARD_PAGE_IS_FRONT_FIRST = "cram.card.page.is.front.first";
    public static final String CARD_PAGE_HINT_TEXT = "cram.card.page.hint.text";
    public static final String CARD_PAGE_HINT_IMAGE = "cram.card.page.hint.image";

    public static final String MODIFY_USER_PROFILE_TYPE = "cram.modify.user.profile.type";
    public static final String MODIFY_USER_PROFILE_URL = "cram.modify.user.profile.url";

    public static final String PROGRESS_DIALOG_MSG = "cram.progress.dialog.msg";

    /**
     * For card editing, the key id is a string, while side, position and total size are ints.
     */
    public static final String EDIT_CARD_KEY_ID = "cram.edit.card.key.id";
    public static final String EDIT_CARD_SIDE = "cram.edit.card.side";
    public static final String EDIT_CARD_POS = "cram.edit.card.pos";
    public static final String EDIT_CARD_TOTAL_SIZE = "cram.edit.card.total.size";

    public static final String CONFIRM_SET_DIALOG_MSG = "cram.confirm.set.dialog.msg";

    /**
     * The dialogType int goes in with putInt beside two strings, so the reader must fetch it with
     * getInt, not getString.
     */
    public static AlertDialogFragment getAlertDialogFragmentInstance(int dialogType, String header, String msg) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putInt(ALERT_DIALOG_FRAGMENT_DIALOG_TYPE, dialogType) ;
        bundle.putString(ALERT_DIALOG_FRAGMENT_HEADER, header) ;
        bundle.putString(ALERT_DIALOG_FRAGMENT_MSG, msg) ;
        alertDialogFragment.setArguments(bundle);
        return alertDialogFragment ;
    }

    public static SimpleDialogFragment getSimpleDialogFragmentInstance(int dialogType, String header, String msg) {
        SimpleDialogFragment simpleDialogFragment = new SimpleDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putInt(SIMPLE_DIALOG_FRAGMENT_DIALOG_TYPE, dialogType) ;
        bundle.putString(SIMPLE_DIALOG_FRAGMENT_HEADER, header) ;
        bundle.putString(SIMPLE_DIALOG_FRAGMENT_MSG, msg) ;
        simpleDialogFragment.setArguments(bundle);
        return simpleDialogFragment ;
    }

    public static ProceedDialogFragment getProceedDialogFragmentInstance(String header, String msg) {
        ProceedDialogFragment proceedDialogFragment = new ProceedDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(PROCEED_DIALOG_FRAGMENT_HEADER, header) ;
        bundle.putString(PROCEED_DIALOG_FRAGMENT_MSG, msg) ;
        proceedDialogFragment.setArguments(bundle);
        return proceedDialogFragment ;
    }

    public static GetEmailDialogFragment getGetEmailDialogFragmentInstance(String msg) {
        GetEmailDialogFragment getEmailDialogFragment = new GetEmailDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(GET_EMAIL_DIALOG_FRAGMENT_MSG, msg) ;
        getEmailDialogFragment.setArguments(bundle);
        return getEmailDialogFragment ;
    }

    public static GetUserNameDialogFragment getGetUserNameDialogFragmentInstance(String msg) {
        GetUserNameDialogFragment getUserNameDialogFragment = new GetUserNameDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(GET_USERNAME_DIALOG_FRAGMENT_MSG, msg) ;
        getUserNameDialogFragment.setArguments(bundle);
        return getUserNameDialogFragment ;
    }

    public static DashBoardFragment getDashBoardFragmentInstance(int uri) {
        DashBoardFragment dashBoardFragment = new DashBoardFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putInt(DASH_BOARD_CURRENT_POSITION_URI, uri) ;
        dashBoardFragment.setArguments(bundle);
        return dashBoardFragment ;
    }

    /**
     * The three-argument form is for callers that already have text for the input field. The
     * two-argument overload below fills that field with an empty string.
     */
    public static CardViewDialogFragment getCardViewDialogFragment(String url, String answer, String inputText) {
        CardViewDialogFragment cardViewDialogFragment = new CardViewDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(CARD_VIEW_DIALOG_FRAGMENT_IMAGE, url) ;
        bundle.putString(CARD_VIEW_DIALOG_FRAGMENT_TEXT, answer) ;
        bundle.putString(CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT, inputText) ;
        cardViewDialogFragment.setArguments(bundle);
        return cardViewDialogFragment ;
    }

    /**
     * Stores an empty string instead of leaving the input-text key out, so a reader gets "" rather
     * than a missing key when this overload is used.
     */
    public static CardViewDialogFragment getCardViewDialogFragment(String url, String answer) {
        CardViewDialogFragment cardViewDialogFragment = new CardViewDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(CARD_VIEW_DIALOG_FRAGMENT_IMAGE, url) ;
        bundle.putString(CARD_VIEW_DIALOG_FRAGMENT_TEXT, answer) ;
        bundle.putString(CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT, "") ;
        cardViewDialogFragment.setArguments(bundle);
        return cardViewDialogFragment ;
    }

    /**
     * Seven values go into one Bundle: six strings for the front, back and hint text and images,
     * plus isFrontFirst as a boolean. Callers must follow the parameter order, which differs from
     * the order of the key constants.
     */
    public static CardPageFragment getCardPageFragment(String frontText, String frontImage, String backText, String backImage,
                                                String hintText, String hintImage, boolean isFrontFirst) {
        CardPageFragment cardPageFragment = new CardPageFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(CARD_PAGE_FRONT_TEXT, frontText) ;
        bundle.putString(CARD_PAGE_FRONT_IMAGE, frontImage) ;
        bundle.putString(CARD_PAGE_BACK_TEXT, backText) ;
        bundle.putString(CARD_PAGE_BACK_IMAGE, backImage) ;
        bundle.putString(CARD_PAGE_HINT_TEXT, hintText) ;
        bundle.putString(CARD_PAGE_HINT_IMAGE, hintImage) ;
        bundle.putBoolean(CARD_PAGE_IS_FRONT_FIRST, isFrontFirst) ;
        cardPageFragment.setArguments(bundle);
        return cardPageFragment ;
    }

    /**
     * The type int and the url string reach this task through setArguments, the same way the
     * fragments here get their inputs, not through constructor parameters.
     */
    public static HttpModifyUserDataFragTask getHttpModifyUserDataFragTask(String url, int type) {
        HttpModifyUserDataFragTask httpModifyUserDataFragTask = new HttpModifyUserDataFragTask() ;
        Bundle bundle = new Bundle() ;
        bundle.putInt(MODIFY_USER_PROFILE_TYPE, type) ;
        bundle.putString(MODIFY_USER_PROFILE_URL, url) ;
        httpModifyUserDataFragTask.setArguments(bundle);
        return httpModifyUserDataFragTask ;
    }

    public static ProgressDialogFragment getProgressDialogFragment(String msg) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(PROGRESS_DIALOG_MSG, msg) ;
        progressDialogFragment.setArguments(bundle);
        return progressDialogFragment ;
    }

    /**
     * The key id is a string and side, pos and totalSize are stored exactly as given, so the
     * relation between pos and totalSize is left to the caller and to CardEditFragment.
     */
    public static CardEditFragment getCardEditFragment(String keyId, int side, int pos, int totalSize) {
        CardEditFragment cardEditFragment = new CardEditFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(EDIT_CARD_KEY_ID, keyId) ;
        bundle.putInt(EDIT_CARD_SIDE, side) ;
        bundle.putInt(EDIT_CARD_POS, pos) ;
        bundle.putInt(EDIT_CARD_TOTAL_SIZE, totalSize) ;
        cardEditFragment.setArguments(bundle);
        return cardEditFragment ;
    }

    /**
     * Only the message is passed; there is no header key for this dialog.
     */
    public static ConfirmSetDialogFragment getConfirmSetDialogFragment(String msg) {
        ConfirmSetDialogFragment confirmSetDialogFragment  = new ConfirmSetDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putString(CONFIRM_SET_DIALOG_MSG, msg) ;
        confirmSetDialogFragment.setArguments(bundle);
        return confirmSetDialogFragment ;
    }
}
