/*
 * Shows the two purchasable upgrades with their periods, and starts purchases through
 * BillingHelper. When BillingHelper has SKU details for a product, the screen also shows its price
 * and currency. onCreate registers this activity as BillingHelper's current activity. onResume
 * disables each buy button whose product BillingHelper reports as owned, re-checking on every
 * resume.
 */
package com.nortaria.timetracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.timetracker.errors.SkuDetails;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;

public class UpgradeActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * The first argument is the same product key that getSkuDetails and isOwned use below.
     */
    public void buyPro(View view) {
        BillingHelper.purchase("pro_version", "nortaria.TimeTracker.pro");
    }

    public void buyStandard(View view) {
        BillingHelper.purchase("standard_version", "nortaria.TimeTracker.standard");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getStringResource(R.string.upgrade));
        TextView standardLabel = (TextView) findViewById(R.id.periodStandard);
        standardLabel.setText(AppUtils.getStringResource(R.string.just_period_day) + ", " + AppUtils.getStringResource(R.string.just_period_week));
        TextView standardPrice = (TextView) findViewById(R.id.priceStandard);
        SkuDetails skuStandard = BillingHelper.getSkuDetails("standard_version");
        // When BillingHelper returns no details, the price views keep their layout text.
        if (skuStandard != null) {
            standardPrice.setText(skuStandard.getPrice());
            TextView standardPriceTitle = (TextView) findViewById(R.id.standardPriceLabel);
            standardPriceTitle.setText(AppUtils.getStringResource(R.string.price) + " (" + skuStandard.getCurrency() + ")");
        }
        // The pro tier lists day, week, month and all periods, while the standard tier lists only
        // day and week.
        TextView periodLabel = (TextView) findViewById(R.id.periodPro);
        periodLabel.setText(AppUtils.getStringResource(R.string.just_period_day) + ", " + AppUtils.getStringResource(R.string.just_period_week) + ", " +
        AppUtils.getStringResource(R.string.just_period_month) + ", " + AppUtils.getStringResource(R.string.period_all));

        TextView price = (TextView) findViewById(R.id.pricePro);
        SkuDetails sku = BillingHelper.getSkuDetails("pro_version");
        if (sku != null) {
            price.setText(sku.getPrice());
            TextView priceTitle = (TextView) findViewById(R.id.proPriceLabel);
            priceTitle.setText(AppUtils.getStringResource(R.string.price) + " (" + sku.getCurrency() + ")");
        }

        TextView ref = (TextView) findViewById(R.id.gt_ref);
        ref.setOnClickListener( new View.OnClickListener(){
           public void onClick(View v){
               String url = "https://products.example";
               // Hands the page to whichever app handles ACTION_VIEW for this URI.
               Intent i = new Intent(Intent.ACTION_VIEW);
               i.setData(Uri.parse(url));
               startActivity(i);
           }
        });
        // Registers this activity with BillingHelper; the purchase calls above pass no activity of
        // their own.
        BillingHelper.setCurrentActivity(UpgradeActivity.this);
        AppUtils.trackEvent("Upgrade activity open");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // The up button just closes the screen; any other item goes to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        // Buttons are only ever disabled here, never re-enabled, and checking on each resume picks
        // up ownership that changed while the activity was paused.
        super.onResume();
        Button buy = (Button) findViewById(R.id.buyStandard);
        if (BillingHelper.isOwned("standard_version")) {
            buy.setEnabled(false);
        }
        Button buyPro = (Button) findViewById(R.id.buyPro);
        if (BillingHelper.isOwned("pro_version")) {
            buyPro.setEnabled(false);
        }
    }
}
