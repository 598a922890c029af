/*
 * Offers three ways out of ads: a one-time purchase through BillingHelper, an upgrade screen, or
 * watching an ad. The purchase button shows the price from
 * BillingHelper.getSkuDetails("remove_ads") and is hidden when that returns null. Each button
 * closes this screen before it acts. The see button first sets RESULT_OK for a caller that started
 * the screen for a result.
 */
package com.nortaria.timetracker.nortaria.remove_ads;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.errors.SkuDetails;
import com.nortaria.timetracker.nortaria.AdManager;
import com.nortaria.timetracker.nortaria.BillingHelper;

public class RemoveAdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_ads);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.remove_ads));

        // The key "remove_ads" is used both for the purchase and for the price lookup below, so
        // changing one means changing the other.
        Button RemoveAdsButton = (Button) findViewById(R.id.remove_ads_button);

        RemoveAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveAdsActivity.this.finish();
                BillingHelper.purchase("remove_ads", "nortaria.TimeTracker.remove_ads");
            }
        });

        SkuDetails skuDetails = BillingHelper.getSkuDetails("remove_ads");

        // A price string P makes the label the remove_ads_for text, a space, then P.
        if (skuDetails != null)
            RemoveAdsButton.setText(getString(R.string.remove_ads_for) + " " + skuDetails.getPrice());
        else
            RemoveAdsButton.setVisibility(View.GONE);

        Button buttonUpgrade = (Button) findViewById(R.id.upgrade_button);

        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start UpgradeActivity is caught and ignored, so the screen simply
                // closes.
                try {
                    RemoveAdsActivity.this.finish();

                    Intent intent = new Intent(RemoveAdsActivity.this, UpgradeActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        Button buttonSee = (Button) findViewById(R.id.see_button);

        buttonSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The result is set before finish so that it is the one the caller receives.
                    RemoveAdsActivity.this.setResult(RESULT_OK, null);
                    RemoveAdsActivity.this.finish();

                    // When no ad has loaded, nothing is shown and no message is given.
                    if (AdManager.isAdLoaded())
                        AdManager.showAd();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Closes on the toolbar home item; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
