package luma;

/**
 * Asked when the campaign is already complete: yes starts it again from the first level, no
 * returns to the main menu.
 */
final class CampaignCompleteListener extends MenuActionListener {
    CampaignCompleteListener(LumaCanvas canvas) {
        // Id 40 is handled before the yes-only commands in MenuActionListener.
        super(canvas, canvas, 40);
    }
}
