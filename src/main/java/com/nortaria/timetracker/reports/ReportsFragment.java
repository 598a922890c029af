/*
 * Shows a fixed list of eight reports and opens the activity for the one tapped. onActivityCreated
 * builds the rows in the order that showReport's switch expects, so list index 0 to 7 maps to the
 * same case number. When AdManager reports an ad loaded, a tap first starts RemoveAdsActivity with
 * request code 1 and remembers the index. A RESULT_OK reply then opens the remembered report
 * through onActivityResult.
 */
package com.nortaria.timetracker.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AdManager;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.remove_ads.RemoveAdsActivity;
import com.nortaria.timetracker.reports.chart.ChartActivity;
import com.nortaria.timetracker.reports.report_balances.ReportBalancesActivity;
import com.nortaria.timetracker.reports.report_jobs.ReportJobsActivity;
import com.nortaria.timetracker.reports.report_payments.ReportPaymentsActivity;
import com.nortaria.timetracker.reports.report_pfa.ReportPFAActivity;
import com.nortaria.timetracker.reports.report_week.ReportWeekActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragment extends Fragment implements IndexedItemListener {
    private ReportAdapter adapter;
    /**
     * Static, so the remembered index is shared by every instance of this fragment while the
     * process lives; it only has to hold between a tap and the matching onActivityResult.
     */
    private static int selectedReport = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onIndexedItemSelected(int index, int state, NamedEntry item) {
        ReportItem reportItem = (ReportItem)item;
        // ReportAdapter passes the ReportItem of the tapped row; a null item is ignored.
        if(reportItem != null) {
            selectedReport = index;
            // With an ad loaded the report waits until RemoveAdsActivity returns RESULT_OK;
            // otherwise it opens at once.
            if(AdManager.isAdLoaded()) {
                Intent intent = new Intent(getActivity(), RemoveAdsActivity.class);
                startActivityForResult(intent,1);
            }
            else {
                showReport(index);
            }
        }
    }

    private void showReport(int index) {
        try {
            Intent intent = null;
            // Cases 1 and 5 reuse the activities of cases 0 and 4 with the extra byDates set to
            // true; an index outside 0 to 7 leaves intent null, so nothing starts.
            switch (index) {
                case 0:
                    intent = new Intent(getActivity(), ReportJobsActivity.class);
                    break;
                case 1:
                    intent = new Intent(getActivity(), ReportJobsActivity.class);
                    intent.putExtra("byDates", true);
                    break;
                case 2:
                    intent = new Intent(getActivity(), ReportWeekActivity.class);
                    break;
                case 3:
                    intent = new Intent(getActivity(), ReportPFAActivity.class);
                    break;
                case 4:
                    intent = new Intent(getActivity(), ReportPaymentsActivity.class);
                    break;
                case 5:
                    intent = new Intent(getActivity(), ReportPaymentsActivity.class);
                    intent.putExtra("byDates", true);
                    break;
                case 6:
                    intent = new Intent(getActivity(), ReportBalancesActivity.class);
                    break;
                case 7:
                    intent = new Intent(getActivity(), ChartActivity.class);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
        catch (Exception ex) {
            AppUtils.logError("ReportsFragment.showReport", ex);
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Any other request code, or a result other than RESULT_OK, opens nothing.
                case 1: // Reports:
                    showReport(selectedReport);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.reports);
        // The RecyclerView is looked up through the activity, so the fragment's layout must
        // already be attached when this runs.
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.reports_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        adapter = new ReportAdapter(this);
        recyclerView.setAdapter(adapter);
        // Row order here is the index contract for showReport: for example the fourth row, index
        // 3, opens ReportPFAActivity.
        List<ReportItem> items = new ArrayList<>();
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportJobs)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportJobsDates)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportWeek)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportPFA)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportPayments)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportPaymentsDates)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.reportBalances)));
        items.add(new ReportItem(AppUtils.getStringResource(R.string.chart)));
        adapter.setItems(items);
        // Ad loading starts after the list is filled; until an ad reports loaded, taps open
        // reports directly.
        AdManager.loadAd();
    }

}
