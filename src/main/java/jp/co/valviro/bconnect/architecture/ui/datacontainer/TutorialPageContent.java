/*
 * Defines the three tutorial pages as constants, each holding resource ids for its image, caption,
 * message, text colour, image background shape and overlay colour. Declaration order sets ordinal
 * order as FIRST, SECOND, THIRD.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import jp.co.valviro.bconnect.R;

public enum TutorialPageContent
{
    /**
     * FIRST passes 0 as its overlay colour, while the other two pages share one colour resource.
     * Since 0 is not a valid resource id, resolving it through Resources would fail, so it must be
     * checked before use.
     */
    FIRST   (R.drawable.tutorial_img1, R.string.tutorial_1_caption, R.string.tutorial_1_msg, R.color.txt_default_sub, R.drawable.tutorial_img_background_shape_page1, 0),
    SECOND  (R.drawable.tutorial_img2, R.string.tutorial_2_caption, R.string.tutorial_2_msg, R.color.txt_revert_main, R.drawable.tutorial_img_background_shape_page2, R.color.tutorial_overlay_shadow),
    THIRD   (R.drawable.tutorial_img3, R.string.tutorial_3_caption, R.string.tutorial_3_msg, R.color.txt_revert_main, R.drawable.tutorial_img_background_shape_page3, R.color.tutorial_overlay_shadow);

    TutorialPageContent(final int imgResId, final int captionResId, final int messageResId,
                        final int textColor, final int imgBackDrawable, final int overlayColor)
    {
        this.mImgResId          = imgResId;
        this.mCaptionResId      = captionResId;
        this.mMessageResId      = messageResId;
        // textColor holds a colour resource id, not a colour value, and must be resolved through
        // resources before it is applied.
        this.mTextColor         = textColor;
        this.mImgBackDrawable   = imgBackDrawable;
        this.mOverlayColor      = overlayColor;
    }

    public int getOverlayColor()
    {
        return mOverlayColor;
    }

    public int getImgResId()
    {
        return mImgResId;
    }

    public int getCaptionResId()
    {
        return mCaptionResId;
    }

    public int getMessageResId()
    {
        return mMessageResId;
    }

    public int getTextColor()
    {
        return mTextColor;
    }


    public int getImgBackDrawable()
    {
        return mImgBackDrawable;
    }

    private int mImgResId;
    private int mCaptionResId;
    private int mMessageResId;
    private int mTextColor;
    private int mImgBackDrawable;
    private int mOverlayColor;
}
