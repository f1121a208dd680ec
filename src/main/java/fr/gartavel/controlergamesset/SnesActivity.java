/*
 * An activity that writes default preferences before the base activity starts, and shows a
 * controller settings dialog while the engine is open. The dialog's seven checkboxes start from
 * inherited fields: virtual pad hiding, four turbo bit masks, L/R toggle and second pad. Each tap
 * updates its field and applies it right away.
 */
package fr.gartavel.controlergamesset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dormevex.engine.EmuEngine;
import com.dormevex.network.NetEmuActivity;

public class SnesActivity extends NetEmuActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The defaults are written before anything reads the preferences.
        setDefaultPreferences(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showControllerDlg() {
        // When the engine is not open, no dialog is shown.
        if (EmuEngine.isOpened()) {
            // Each turbo button covers two bits; for example, 0x1001 holds bits 0 and 12. A box
            // shows checked if either bit is set.
            boolean turboA = (mTurboKeyState & 0x1001) != 0;
            boolean turboB = (mTurboKeyState & 0x2002) != 0;
            boolean turboX = (mTurboKeyState & 0x400400) != 0;
            boolean turboY = (mTurboKeyState & 0x800800) != 0;
            // This order must match the entries of title_array_controller_settings, because the
            // listener's which index uses the same positions.
            boolean[] checked = new boolean[]{ mHideVPad, turboA, turboB, turboX, turboY, mToggleLR, mPad2Enabled };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_main_controller);
    // The OK button has a null listener, so it only closes the dialog; each change was already
    // applied when its box was toggled.
    builder.setPositiveButton(R.string.button_ok, null);
    builder.setMultiChoiceItems(R.array.title_array_controller_settings,checked, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            switch (which) {
                case 0: // Hide Virtual Pad
                    mHideVPad = isChecked;
                    // The pad is enabled when the hide box is unchecked, so the flag is inverted.
                    setVPadEnabled(!mHideVPad);
                    break;
                case 1: // Turbo A
                    // Checking ORs in both bits of the pair, and unchecking ANDs with its
                    // complement, so other buttons' bits stay unchanged. The whole mask is then
                    // passed to setTurbo.
                    if (isChecked)
                        mTurboKeyState |= 0x1001;
                    else
                        mTurboKeyState &= ~0x1001;
                    setTurbo(mTurboKeyState);
                    break;
                case 2: // Turbo B
                    if (isChecked)
                        mTurboKeyState |= 0x2002;
                    else
                        mTurboKeyState &= ~0x2002;
                    setTurbo(mTurboKeyState);
                    break;
                case 3: // Turbo X
                    if (isChecked)
                        mTurboKeyState |= 0x400400;
                    else
                        mTurboKeyState &= ~0x400400;
                    setTurbo(mTurboKeyState);
                    break;
                case 4: // Turbo Y
                    if (isChecked)
                        mTurboKeyState |= 0x800800;
                    else
                        mTurboKeyState &= ~0x800800;
                    setTurbo(mTurboKeyState);
                    break;
                case 5: // Toggle L R Buttons
                    mToggleLR = isChecked;
                    mView.setEnableToggleLR(mToggleLR);
                    break;
                case 6: // Enable second pad
                    mPad2Enabled = isChecked;
                    mView.setPad2Enabled(mPad2Enabled);
                    break;
                default:
                    break;
            }
        }
    });
            builder.show();
        }
    }
}
