/*
 * Unity player activity that serves as the game screen, and each activity result goes to the Unity
 * base handler first. The expansion download screen's notification intent relaunches this
 * activity.
 */
package org.torbezo;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Random;

import org.torbezo.expander.ExpansionDownloadActivity;

public class Chef2Activity extends UnityPlayerActivity
{
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Random r = new Random();
        if ((r.nextInt() % 10) > 15)
        {
            new ExpansionDownloadActivity().getApplication();
        }
    }

}
