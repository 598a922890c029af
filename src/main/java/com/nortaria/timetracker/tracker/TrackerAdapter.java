/*
 * Drives a RecyclerView that shows a three-level tree of time entries: client rows, project rows
 * under them and task rows under those, plus a fourth row kind for selected task entries. setItems
 * takes the tree as nested maps keyed by entry and flattens the expanded part into visibleItems,
 * which every position-based method indexes. Tapping a client or project row inserts or removes
 * its children in visibleItems with matching notify calls and stores the new expanded state
 * through TrackerQueries. Tapping a task row starts or stops its timer, either directly or through
 * a confirmation screen. For client and project rows isRunning acts as the expanded flag, while
 * for task rows isBillable acts as the timer-running flag, and text typed into a running task's
 * description field is written back to storage and to the tree.
 */
package com.nortaria.timetracker.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.ClockView;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.tasks.TaskActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class TrackerAdapter extends RecyclerView.Adapter implements SwipeCallbacks {
  /**
   * Told through onToggled with the task id each time a task row is swiped away.
   */
  private final TrackerCallback listener;
  /**
   * Receives onIndexedItemSelected with the row position after every timer start or stop done
   * through toggleTimer.
   */
  private IndexedItemListener timer;
  /**
   * Fragment that launches the editor, stop-confirmation and new-task screens, so their results
   * come back to it by request code. Only the new-task branch of onItemClick checks it for null.
   */
  private Fragment navigator;
  /**
   * Full tree: each client entry maps to its project entries, each of which maps to its task
   * entries. The insertion order of the linked maps decides row order when flattened. Collapsed
   * branches stay here, so expanding can reinsert their rows.
   */
  private LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> items;
  /**
   * Only the rows currently shown, in display order; adapter positions index straight into it. It
   * is null until setItems runs, which getItemCount and getItemViewType check.
   */
  private LinkedList<TimeEntry> visibleItems;

  public TrackerAdapter(IndexedItemListener timer, Fragment navigator, TrackerCallback listener) {
    this.timer = timer;
    this.navigator = navigator;
    this.listener = listener;
  }

  /**
   * Returns 0 both for the first row and for an entry not shown, so callers cannot tell the two
   * apart. contains and then indexOf scan the list twice, matching by equals.
   */
  private int positionOf(TimeEntry item) {
    return visibleItems != null && visibleItems.contains(item) ? visibleItems.indexOf(item) : 0;
  }

  /**
   * A task lives under items[getClientEntry()][getProjectEntry()]; only the first with the same
   * task id gets the new label. Missing branches and exceptions are ignored.
   */
  private void updateDescription(String text, TimeEntry item) {
    try {
      LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> group = items.get(item.getClientEntry());
      if (group == null) return;
      ArrayList<TimeEntry> tasks = group.get(item.getProjectEntry());
      if (tasks == null) return;
      for (TimeEntry i : tasks) {
        if (i.getTask().getId() == item.getTask().getId()) {
          i.setLabel(text);
          break;
        }
      }
    } catch (Exception ignore) {
    }
  }

  /**
   * Because positionOf maps a missing entry to 0, position 0 is skipped, and removing a row that
   * is not shown does nothing.
   */
  private void removeItem(TimeEntry item) {
    int position = positionOf(item);
    if (position != 0) {
      visibleItems.remove(position);
      notifyItemRemoved(position);
    }
  }

  /**
   * Expands or collapses a project row. Its tasks are found in items[getClientEntry()][item], so
   * getClientEntry() must be the client key.
   */
  private void toggleProject(int position) {
    TimeEntry item = visibleItems.get(position);
    // Expanded project: clear the flag, redraw its arrow and take each of its task rows out one by
    // one, each with its own remove notification.
    if (item.isRunning()) {
      try {
        item.setRunning(!item.isRunning());
        notifyItemChanged(position);
        LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> project = items.get(item.getClientEntry());
        ArrayList<TimeEntry> tasks = project.get(item);
        for (TimeEntry t : tasks) {
          removeItem(t);
        }
      } catch (Exception ignore) {
      }
    } else {
      // Collapsed project: set the flag and insert its tasks directly below it in list order. For
      // example, a project at 5 with two tasks puts them at 6 and 7.
      item.setRunning(!item.isRunning());
      notifyItemChanged(position);
      LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> project = items.get(item.getClientEntry());
      ArrayList<TimeEntry> tasks = project.get(item);
      int i = positionOf(item) + 1;
      for (TimeEntry t : tasks) {
        visibleItems.add(i, t);
        notifyItemInserted(i);
        i++;
      }
    }
    // Level 2 marks a project record: the new expanded flag is stored against the project id, with
    // an empty label.
    new TrackerQueries().update(new TrackerEntry(2, item.getProject().getId(), item.isRunning(),
        item.isBillable(), item.getDayStart(), ""));
  }

  @Override
  public int getItemCount() {
    // Zero until setItems has built the visible list.
    return visibleItems != null ? visibleItems.size() : 0;
  }

  /**
   * Maps the types from getItemViewType to layouts: 1 client, 2 project, 3 task, and any other
   * value (4, a selected task entry) the new-task layout. Each holder gets its own
   * DescriptionWatcher.
   */
  public TrackerViewHolder createItemView(ViewGroup parent, int viewType) {
    View view;
    if (viewType == 1)
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracker_item, parent, false);
    else if (viewType == 2)
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.tracker_project_item, parent, false);
    else if (viewType == 3)
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.tracker_task_item, parent, false);
    else
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.tracker_task_new, parent, false);

    return new TrackerViewHolder(view, new DescriptionWatcher());
  }

  /**
   * Flips the task's timer flag (isBillable), so one call starts a stopped timer and the next
   * stops it. startTime is stored as given; onItemClick passes 0.
   */
  public void toggleTimer(int position, long startTime) {
    TimeEntry item = visibleItems.get(position);
    if (item != null) {
      item.setStartTime(startTime);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
      item.setBillable(!item.isBillable());
      // Only when starting: the day start becomes today, and the label is seeded from the last
      // description unless pref_copy is false. A missing preference counts as true.
      if (item.isBillable()) {
        item.setDayStartToday();
        if (prefs.contains("pref_copy") ? prefs.getBoolean("pref_copy", true) : true)
          item.setLabel(item.getDescription());
        else
          item.setLabel("");
      }
      // Redraws the row and saves the state as a level 3 task record with the current label, then
      // tells the timer listener about this position.
      notifyItemChanged(position);
      new TrackerQueries().update(new TrackerEntry(3, item.getTask().getId(), item.isRunning(),
          item.isBillable(), item.getDayStart(), item.getLabel()));
      timer.onIndexedItemSelected(position, 0, item);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
    TrackerViewHolder holder = (TrackerViewHolder) h;
    bindItem(holder, position);
  }

  public void openTaskEditor(TrackerViewHolder holder) {
    // Uses the holder's current adapter position, so the right entry is found even after rows
    // above it have moved.
    final int position = holder.getAdapterPosition();
    final TimeEntry item = visibleItems.get(position);
    // Only a non-selected task whose timer runs opens the editor. It sends getDayStart as the
    // start time, and the result returns with request code 3.
    if (!item.getSelected() && item.isBillable()) {
      Intent intent = new Intent(App.getAppContext(), TrackerActivity.class);
      intent.putExtra("clientId", item.getClient().getId());
      intent.putExtra("projectId", item.getProject().getId());
      intent.putExtra("taskId", item.getTask().getId());
      intent.putExtra("clientName", item.getClient().getName());
      intent.putExtra("projectName", item.getProject().getName());
      intent.putExtra("taskName", item.getTask().getName());
      intent.putExtra("startTime", item.getDayStart());
      intent.putExtra("id", item.getId());
      intent.putExtra("pos", holder.getAdapterPosition());
      navigator.startActivityForResult(intent, 3);
    }
  }

  public void bindItem(final TrackerViewHolder holder, final int position) {
    final TimeEntry item = visibleItems.get(position);
    // Gives the entry references to this row's duration and cost views. Then the row is filled
    // according to getIndex: 1 client, 2 project, 3 task. Views missing from a layout are null, so
    // the planText and planPercentText checks tell the full layout from the compact one.
    item.setStartView(holder.durationText);
    item.setEndView(holder.costText);

    if (item.getIndex() == 1) {
      holder.nameText.setText(item.getClient().getName());
      String duration = Formats.formatDuration(item.getDuration());
      holder.durationText.setText(duration);
      String cost = AppUtils.formatCurrency(item.getCost());
      holder.costText.setText(cost);

      if (holder.planPercentText != null) {
        // Elapsed time is endTime plus getDuration(), measured against getPlanDuration().
        // Example: plan 120 and elapsed 90 give 75%. Elapsed 150 gives 125%, shown bold red with
        // the red progress drawable.
        long elapsed = item.getEndTime() + item.getDuration();
        String planStr = Formats.formatDuration(item.getPlanDuration());
        // Full layout text reads "plan / left", where left is plan minus elapsed. With no plan,
        // left stays empty and only the plan string is shown.
        if (holder.planText != null) {
          String leftStr = "";
          if (item.getPlanDuration() > 0)
            leftStr = Formats.formatDuration(item.getPlanDuration() - elapsed);
          holder.planText.setText(planStr + (leftStr.isEmpty() ? "" : " / ") + leftStr);
        }

        // Without a plan, element stays 0 and every plan view is hidden. Compact layouts have no
        // planText and instead put the plan string and a bullet before the percentage in
        // planPercentText.
        int element = 0;
        if (item.getPlanDuration() > 0) {
          element = Math.round((elapsed / (float) item.getPlanDuration()) * 100.0f);
          if (holder.planText != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.planText.setVisibility(View.VISIBLE);
            holder.planPercentText.setVisibility(View.VISIBLE);
          } else
            holder.planPercentText.setVisibility(View.VISIBLE);
        } else {
          if (holder.planText != null) {
            holder.progressBar.setVisibility(View.GONE);
            holder.planText.setVisibility(View.GONE);
            holder.planPercentText.setVisibility(View.GONE);
          } else
            holder.planPercentText.setVisibility(View.GONE);
        }
        holder.planPercentText.setText((holder.planText != null ? "" : planStr + " \u2022 ") +
            Integer.toString(element) + "" + "%");
        if (holder.planText != null)
          holder.progressBar.setProgress(element);
        if (element > 100) {
          holder.planPercentText.setTypeface(null, Typeface.BOLD);
          holder.planPercentText.setTextColor(Color.RED);
          if (holder.planText != null)
            holder.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(App.getAppContext()
                .getResources(), R.drawable.progress_drawable_red, null));
        } else {
          holder.planPercentText.setTypeface(null, Typeface.NORMAL);
          holder.planPercentText.setTextColor(ResourcesCompat.getColor(App.getAppContext()
              .getResources(), R.color.colorPrimaryDark, App.getAppContext().getTheme()));
          if (holder.planText != null)
            holder.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(App.getAppContext()
                .getResources(), R.drawable.progress_drawable, null));
        }
      }

      // The arrow points up while the client is expanded and down while it is collapsed.
      if (item.isRunning())
        holder.openArrow.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
      else
        holder.openArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);

      final Uri uri = item.getClient().getPhotoUri();
      // The logo is decoded off the main thread. A failed decode falls back to the person icon.
      // The view is tagged with the uri, so a decode that ends after the holder shows another
      // client leaves the row alone.
      holder.clientLogo.setTag(uri);
      // Both checks compare references, so only the Uri.EMPTY constant itself counts as empty
      // here.
      if (uri != null && uri != Uri.EMPTY) {
        class ClientLogoLoader extends AsyncTask<String, Integer, Bitmap> {
          protected Bitmap doInBackground(String... paths) {
            Bitmap bitmap = null;
            try {
              bitmap = AppUtils.decodeSampledBitmap(Uri.parse(paths[0]), 100, 100);
            } catch (Exception ignored) {
            }
            return bitmap;
          }

          protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Reference comparison: a rebind that sets any other Uri object, even an equal one,
            // also drops this result.
            if (holder.clientLogo.getTag() != uri)
              return;
            if (bitmap != null)
              holder.clientLogo.setImageBitmap(bitmap);
            else {
              holder.clientLogo.setImageURI(null);
              holder.clientLogo.setImageResource(R.drawable.ic_person_black_24dp);
            }
          }
        }
        new ClientLogoLoader().execute(uri.getPath());
      } else {
        holder.clientLogo.setImageURI(null);
        holder.clientLogo.setImageResource(R.drawable.ic_person_black_24dp);
      }

    } else if (item.getIndex() == 2) {
      // Project rows repeat the client's plan block. Cost stays empty for a project not marked
      // billable.
      holder.nameText.setText(item.getProject().getName());
      String duration = Formats.formatDuration(item.getDuration());
      holder.durationText.setText(duration);
      String cost = item.getProject().isBillable() ? AppUtils.formatCurrency(item.getCost()) : "";
      holder.costText.setText(cost);

      if (holder.planPercentText != null) {
        long elapsed = item.getEndTime() + item.getDuration();
        String planStr = Formats.formatDuration(item.getPlanDuration());
        if (holder.planText != null) {
          String leftStr = "";
          if (item.getPlanDuration() > 0)
            leftStr = Formats.formatDuration(item.getPlanDuration() - elapsed);
          holder.planText.setText(planStr + (leftStr.isEmpty() ? "" : " / ") + leftStr);
        }

        int element = 0;
        if (item.getPlanDuration() > 0) {
          element = Math.round((elapsed / (float) item.getPlanDuration()) * 100.0f);
          if (holder.planText != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.planText.setVisibility(View.VISIBLE);
            holder.planPercentText.setVisibility(View.VISIBLE);
          } else
            holder.planPercentText.setVisibility(View.VISIBLE);
        } else {
          if (holder.planText != null) {
            holder.progressBar.setVisibility(View.GONE);
            holder.planText.setVisibility(View.GONE);
            holder.planPercentText.setVisibility(View.GONE);
          } else
            holder.planPercentText.setVisibility(View.GONE);
        }
        holder.planPercentText.setText((holder.planText != null ? "" : planStr + " \u2022 ") +
            Integer.toString(element) + "" + "%");
        if (holder.planText != null)
          holder.progressBar.setProgress(element);
        if (element > 100) {
          holder.planPercentText.setTypeface(null, Typeface.BOLD);
          holder.planPercentText.setTextColor(Color.RED);
          if (holder.planText != null)
            holder.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(App.getAppContext()
                .getResources(), R.drawable.progress_drawable_red, null));
        } else {
          holder.planPercentText.setTypeface(null, Typeface.NORMAL);
          holder.planPercentText.setTextColor(ResourcesCompat.getColor(App.getAppContext()
              .getResources(), R.color.colorPrimaryDark, App.getAppContext().getTheme()));
          if (holder.planText != null)
            holder.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(App.getAppContext()
                .getResources(), R.drawable.progress_drawable, null));
        }
      }

      if (item.isRunning())
        holder.openArrow.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
      else
        holder.openArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);

      // The color strip also marks this layout as a project row for the click handler below.
      holder.projectColorView.setBackgroundColor(item.getProject().getColor());

    } else if (item.getIndex() == 3) {
      // Task rows; selected entries skip everything but the name.
      holder.swipeLeftFirst = true;
      if (!item.getSelected()) {
        holder.nameText.setText(item.getTask().getName());
        holder.taskColorView.setBackgroundColor(item.getTask().getColor());
        // A price applies only when both the task and its project are billable.
        boolean isBillable = item.getTask().isBillable();
        if (!item.getProject().isBillable()) isBillable = false;

        // Swiping is turned off while the timer runs.
        holder.swipeDisabled = item.isBillable();

        // Hidden first, so a holder recycled from a running row does not keep its edit button.
        holder.editButton.setVisibility(View.GONE);

        // Running timer: duration and cost come from endTime rather than getDuration().
        if (item.isBillable()) {
          // For a running task, endTime holds the minutes since getDayStart that setItems
          // computed.
          long endTime = item.getEndTime();
          item.setEndTime(endTime);
          String duration = Formats.formatDuration(endTime);
          holder.durationText.setText(duration);
          holder.durationText.setTextSize(14);

          // The rate comes from PriceTable for this client, project and task, and is multiplied by
          // the hours converted from endTime. When billing is off the rate stays 0, so a formatted
          // zero cost is still shown.
          float rate = 0;
          if (isBillable) {
            Bundle where = new Bundle();
            where.putLong("clientId", item.getClient().getId());
            where.putLong("projectId", item.getProject().getId());
            where.putLong("taskId", item.getTask().getId());
            PriceTable priceTable = new PriceTable();
            rate = priceTable.getPrice(where);
          }

          String cost = AppUtils.formatCurrency(rate * AppUtils.minutesToHours(endTime));
          holder.costText.setText(cost);
          holder.costText.setTextSize(14);

          // Start moment shown as the device's date format, then its time format.
          String since = DateFormat.getDateFormat(App.getAppContext())
              .format(item.getDayStart()) + " ";
          since += DateFormat.getTimeFormat(App.getAppContext())
              .format(item.getDayStart());
          holder.sinceText.setText(AppUtils.getStringResource(R.string.since) + " " + since);

          // Tints the running row with the task color at alpha 30 of 255.
          int red = Color.red(item.getTask().getColor());
          int green = Color.green(item.getTask().getColor());
          int blue = Color.blue(item.getTask().getColor());
          holder.backLayout.setBackgroundColor(Color.argb(30, red, green, blue));

          holder.sinceText.setVisibility(View.VISIBLE);
          holder.clock.setVisibility(View.VISIBLE);
          // Compact layout: the watcher is pointed at this entry before setText, because setText
          // fires onTextChanged. The text then equals the label, so nothing is written back.
          if (holder.planText == null) {
            holder.descriptionInput.setVisibility(View.VISIBLE);
            holder.lastDescriptionText.setVisibility(View.GONE);
            holder.descriptionWatcher.setPosition(position);
            holder.descriptionInput.setText(item.getLabel());
          }

          holder.editButton.setVisibility(View.VISIBLE);
          holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              openTaskEditor(holder);
            }
          });

        } else {
          // Stopped timer: stored duration and cost in smaller text, with the since line, clock
          // and tint removed.
          String duration = Formats.formatDuration(item.getDuration());
          holder.durationText.setText(duration);
          holder.durationText.setTextSize(12);
          String cost = isBillable ? AppUtils.formatCurrency(item.getCost()) : "";
          holder.costText.setText(cost);
          holder.costText.setTextSize(12);

          holder.sinceText.setVisibility(View.GONE);
          holder.clock.setVisibility(View.GONE);
          holder.backLayout.setBackgroundColor(Color.WHITE);
          if (holder.planText == null) {
            holder.descriptionInput.setVisibility(View.GONE);
            holder.lastDescriptionText.setText(item.getDescription());
            holder.lastDescriptionText.setVisibility(View.VISIBLE);

            // Without a plan, the last description extends to the left of the cost. With one,
            // passing 0 removes both rules, so it returns to its layout placement.
            if (item.getPlanDuration() == 0) {
              RelativeLayout.LayoutParams params =
                  (RelativeLayout.LayoutParams) holder.lastDescriptionText.getLayoutParams();
              params.addRule(RelativeLayout.ALIGN_RIGHT);
              params.addRule(RelativeLayout.LEFT_OF, R.id.cost);
              holder.lastDescriptionText.setLayoutParams(params);
            } else {
              RelativeLayout.LayoutParams params =
                  (RelativeLayout.LayoutParams) holder.lastDescriptionText.getLayoutParams();
              params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
              params.addRule(RelativeLayout.LEFT_OF, 0);
              holder.lastDescriptionText.setLayoutParams(params);
            }
          }
        }

        // Unlike client and project rows, compact visibility is not set in this block. It is set
        // below, where one of the two percentage views is picked.
        if (holder.planPercentText != null) {
          long elapsed = item.getEndTime() + item.getDuration();
          String planStr = Formats.formatDuration(item.getPlanDuration());
          if (holder.planText != null) {
            String leftStr = "";
            if (item.getPlanDuration() > 0)
              leftStr = Formats.formatDuration(item.getPlanDuration() - elapsed);
            holder.planText.setText(planStr + (leftStr.isEmpty() ? "" : " / ") + leftStr);
          }

          int element = 0;
          if (item.getPlanDuration() > 0) {
            element = Math.round((elapsed / (float) item.getPlanDuration()) * 100.0f);
            if (holder.planText != null) {
              holder.progressBar.setVisibility(View.VISIBLE);
              holder.planText.setVisibility(View.VISIBLE);
              holder.planPercentText.setVisibility(View.VISIBLE);
            }
          } else {
            if (holder.planText != null) {
              holder.progressBar.setVisibility(View.GONE);
              holder.planText.setVisibility(View.GONE);
              holder.planPercentText.setVisibility(View.GONE);
            }
          }

          // Compact layouts show the percentage in a second view while the task is running
          TextView planElement;
          if (holder.planText == null) {
            if (item.isBillable()) {
              planElement = holder.planPercentAltText;
              holder.planPercentAltText.setVisibility(View.VISIBLE);
              holder.planPercentText.setVisibility(View.GONE);
            } else {
              planElement = holder.planPercentText;
              holder.planPercentAltText.setVisibility(View.GONE);
              holder.planPercentText.setVisibility(View.VISIBLE);
            }
            if (item.getPlanDuration() == 0)
              planElement.setVisibility(View.GONE);
          } else
            planElement = holder.planPercentText;

          // The plan string prefix appears only on the compact layout while the timer is stopped.
          planElement.setText((holder.planText == null && !item.isBillable() ?
              planStr + " \u2022 " : "")+ Integer.toString(element) + "" + "%");
          if (holder.planText != null)
            holder.progressBar.setProgress(element);
          if (element > 100) {
            planElement.setTypeface(null, Typeface.BOLD);
            planElement.setTextColor(Color.RED);
            if (holder.planText != null)
              holder.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(App.getAppContext()
                  .getResources(), R.drawable.progress_drawable_red, null));
          } else {
            planElement.setTypeface(null, Typeface.NORMAL);
            planElement.setTextColor(ResourcesCompat.getColor(App.getAppContext()
                .getResources(), R.color.colorPrimaryDark, App.getAppContext().getTheme()));
            if (holder.planText != null)
              holder.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(App.getAppContext()
                  .getResources(), R.drawable.progress_drawable, null));
          }
        }

      } else {
        // Selected task entries show only the task name.
        holder.nameText.setText(item.getTask().getName());
      }
    }

    // The row kind is read from which views the layout has: a logo means client, a color strip
    // means project, and anything else is a task. getAdapterPosition is read at click time because
    // inserts and removals shift rows without rebinding.
    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.itemView.findViewById(R.id.client_logo) != null)
          toggleClient(holder.getAdapterPosition());
        else if(holder.itemView.findViewById(R.id.project_color) != null)
          toggleProject(holder.getAdapterPosition());
        else
          onItemClick(holder);
      }
    });
  }

  public void setItems(LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry,
      ArrayList<TimeEntry>>> items) {
    this.items = items;
    // Replaces the shown list entirely. The positions stored through setPosition match this
    // flattening only.
    this.visibleItems = new LinkedList<>();

    // Flattens the client/project/task tree into the rows that are currently expanded
    long current = Calendar.getInstance().getTimeInMillis();
    Iterator<TimeEntry> clientIterator = items.keySet().iterator();
    while (clientIterator.hasNext()) {
      TimeEntry clientEntry = clientIterator.next();
      // Client rows are always shown.
      clientEntry.setPosition(visibleItems.size());
      this.visibleItems.add(clientEntry);

      LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> projects = items.get(clientEntry);
      Iterator<TimeEntry> projectIterator = projects.keySet().iterator();
      while (projectIterator.hasNext()) {
        TimeEntry projectEntry = projectIterator.next();
        // Project rows are shown only under an expanded client.
        if (clientEntry.isRunning()) {
          projectEntry.setPosition(visibleItems.size());
          this.visibleItems.add(projectEntry);
        }

        ArrayList<TimeEntry> tasks = projects.get(projectEntry);
        for (TimeEntry taskEntry : tasks) {
          // Each running task stores its minutes since day start in endTime, and the same amount
          // is added to its project's and client's endTime. For example, tasks running 30 and 10
          // minutes add 40 to both. This also runs for collapsed branches, so their totals are
          // ready when expanded.
          if (taskEntry.isBillable()) {
            long endTime = AppUtils.minutesBetween(taskEntry.getDayStart(), current);
            taskEntry.setEndTime(endTime);
            projectEntry.setEndTime(projectEntry.getEndTime() + endTime);
            clientEntry.setEndTime(clientEntry.getEndTime() + endTime);
          }

          // Task rows are shown only when both the project and the client are expanded.
          if (projectEntry.isRunning() && clientEntry.isRunning()) {
            taskEntry.setPosition(visibleItems.size());
            this.visibleItems.add(taskEntry);
          }
        }
      }
    }
    // Full refresh, since the whole list was rebuilt.
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    // Returns 0 before setItems.
    if (visibleItems == null) return 0;
    int viewType = visibleItems.get(position).getIndex();
    // A selected task entry gets type 4 and so the new-task layout.
    if (viewType == 3 && visibleItems.get(position).getSelected()) return 4;
    return viewType;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemView(parent, viewType);
  }

  @Override
  public void onDragFinished() {
  }

  public void onItemClick(TrackerViewHolder holder) {
    final int position = holder.getAdapterPosition();
    TimeEntry item = visibleItems.get(position);
    // Selected entry: opens TaskActivity with the project's id, billing flag and name and the
    // client name, using request code 1.
    if (item.getSelected()) {
      if (navigator != null) {
        Intent intent = new Intent(App.getAppContext(), TaskActivity.class);
        intent.putExtra("projectId", item.getProject().getId());
        intent.putExtra("projectBillable", item.getProject().isBillable());
        intent.putExtra("projectName", item.getProject().getName());
        intent.putExtra("clientName", item.getClient().getName());
        navigator.startActivityForResult(intent, 1);
      }
    } else {
      try {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // If confirmation is on (a missing preference counts as on) and the timer runs, stopping
        // goes through StopActivity. It passes the current time as the end and this position, with
        // request code 4. Otherwise the timer is toggled at once, which starts it or stops it
        // without confirmation.
        if ((prefs.contains("pref_confirm") ? prefs.getBoolean("pref_confirm", true) : true) &&
            item.isBillable()) {
          Calendar calendar = GregorianCalendar.getInstance();
          Intent intent = new Intent(App.getAppContext(), StopActivity.class);
          intent.putExtra("clientId", item.getClient().getId());
          intent.putExtra("projectId", item.getProject().getId());
          intent.putExtra("taskId", item.getTask().getId());
          intent.putExtra("clientName", item.getClient().getName());
          intent.putExtra("projectName", item.getProject().getName());
          intent.putExtra("taskName", item.getTask().getName());
          intent.putExtra("endTime", calendar.getTimeInMillis());
          intent.putExtra("position", position);
          navigator.startActivityForResult(intent, 4);
        } else
          toggleTimer(position, 0);
      } catch (Exception ignore) {
      }

      // Counts every tap on a non-selected task row, whether or not the toggle above succeeded,
      // and sends an event only for the first four.
      int clicks = AppUtils.incrementCounter("FirstTracker");
      if (clicks == 1)
        AppUtils.trackEvent("Task_tracking_one");
      else if (clicks == 2)
        AppUtils.trackEvent("Task_tracking_two");
      else if (clicks == 3)
        AppUtils.trackEvent("Task_tracking_three");
      else if (clicks == 4)
        AppUtils.trackEvent("Task_tracking_four");
    }
  }

  @Override
  public boolean onMove(int fromPosition, int toPosition) {
    return false;
  }

  /**
   * Returns the adapter's own tree, so changes made through it bypass the notify calls.
   */
  public LinkedHashMap<TimeEntry, LinkedHashMap<TimeEntry, ArrayList<TimeEntry>>> getItems() {
    return items;
  }

  /**
   * Positions outside the list are ignored. The row leaves visibleItems first, then its task list
   * under items[getClientEntry()][getProjectEntry()], so no expand reinserts it. The broadcast
   * and listener run before the tree changes, and a missing branch leaves the tree as it is.
   */
  @Override
  public void onSwiped(int position, int direction) {
    // size is the last valid index.
    int size = visibleItems.size() - 1;
    if (position < 0 || position > size) return;
    TimeEntry item = visibleItems.remove(position);

    notifyItemRemoved(position);

    App.getAppContext().sendBroadcast(new Intent("update"));
    listener.onToggled(item.getTask().getId(), true);

    try {
      LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> group = items.get(item.getClientEntry());
      if (group == null) return;
      ArrayList<TimeEntry> tasks = group.get(item.getProjectEntry());
      if (tasks == null) return;
      tasks.remove(item);
    } catch (Exception ignore) {
    }
  }

  /**
   * Returns the adapter's own list; callers that change it must notify the adapter themselves.
   */
  public LinkedList<TimeEntry> getVisibleItems() {
    return visibleItems;
  }

  /**
   * Rebinds one row without changing the list.
   */
  public void refreshItem(int position) {
    notifyItemChanged(position);
  }

  public void toggleClient(int position) {
    TimeEntry item = visibleItems.get(position);
    // Expanded client: each project row is removed, with its task rows removed first when that
    // project is expanded.
    if (item.isRunning()) {
      item.setRunning(!item.isRunning());
      notifyItemChanged(position);
      Iterator<TimeEntry> projectIterator =
          items.get(item).keySet().iterator();
      while (projectIterator.hasNext()) {
        TimeEntry projectEntry = projectIterator.next();
        if (projectEntry.isRunning()) {
          ArrayList<TimeEntry> tasks = items.get(item).get(projectEntry);
          for (TimeEntry t : tasks) {
            removeItem(t);
          }
          removeItem(projectEntry);
        } else {
          removeItem(projectEntry);
        }
      }
    } else {
      item.setRunning(!item.isRunning());
      notifyItemChanged(position);

      LinkedHashMap<TimeEntry, ArrayList<TimeEntry>> projectMap = items.get(item);
      // Rows go below the client in tree order, and nextPosition skips past each expanded project's
      // tasks. Example: with the client at 0, an expanded project A with two tasks and a collapsed
      // B, A lands at 1, its tasks at 2 and 3, and B at 4.
      int nextPosition = positionOf(item) + 1;
      Iterator<TimeEntry> projectIterator = projectMap.keySet().iterator();
      while (projectIterator.hasNext()) {
        TimeEntry projectEntry = projectIterator.next();
        // A project's own expanded flag survives the client's collapse, so its tasks return with
        // it.
        if (projectEntry.isRunning()) {
          visibleItems.add(nextPosition, projectEntry);
          notifyItemInserted(nextPosition);
          ArrayList<TimeEntry> tasks = projectMap.get(projectEntry);
          int taskPosition = nextPosition + 1;
          for (TimeEntry t : tasks) {
            visibleItems.add(taskPosition, t);
            notifyItemInserted(taskPosition);
            taskPosition++;
          }
          nextPosition = taskPosition;
        } else {
          visibleItems.add(nextPosition, projectEntry);
          notifyItemInserted(nextPosition);
          nextPosition++;
        }
      }
    }
    // Level 1 marks a client record, stored against the client id.
    new TrackerQueries().update(new TrackerEntry(1, item.getClient().getId(), item.isRunning(),
        item.isBillable(), item.getDayStart(), ""));
  }

  /**
   * One holder class serves all four layouts. Any view a layout lacks is left null by
   * findViewById, which is what bindItem's null checks rely on.
   */
  public static class TrackerViewHolder extends SwipeViewHolder implements SwipeStateListener {
    public TextView nameText;
    public ImageView openArrow;
    public TextView durationText;
    public TextView costText;
    public ImageView clientLogo;
    public TextView projectColorView;
    public TextView taskColorView;
    public RelativeLayout contentLayout;
    public TextView sinceText;
    public ClockView clock;
    public TextView planText;
    public TextView planPercentText;
    public TextView planPercentAltText;
    public ProgressBar progressBar;
    public FrameLayout backLayout;
    public EditText descriptionInput;
    public TextView lastDescriptionText;
    public ImageView editButton;
    public DescriptionWatcher descriptionWatcher;
    private View itemView;

    public TrackerViewHolder(View view, DescriptionWatcher watcher) {
      super(view);
      this.nameText = (TextView) view.findViewById(R.id.name);
      this.openArrow = (ImageView) view.findViewById(R.id.open_symbol);
      this.durationText = (TextView) view.findViewById(R.id.duration);
      this.costText = (TextView) view.findViewById(R.id.cost);
      this.clientLogo = (ImageView) view.findViewById(R.id.client_logo);
      this.projectColorView = (TextView) view.findViewById(R.id.project_color);
      this.taskColorView = (TextView) view.findViewById(R.id.task_color);
      this.contentLayout = (RelativeLayout) view.findViewById(R.id.content);
      this.sinceText = (TextView) view.findViewById(R.id.since);
      this.clock = (ClockView) view.findViewById(R.id.clock);
      this.planText = (TextView) view.findViewById(R.id.plan);
      this.planPercentText = (TextView) view.findViewById(R.id.planPercent);
      this.planPercentAltText = (TextView) view.findViewById(R.id.planPercent2);
      this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
      this.backLayout = (FrameLayout) view.findViewById(R.id.back);
      this.descriptionInput = (EditText) view.findViewById(R.id.description);
      this.lastDescriptionText = (TextView) view.findViewById(R.id.lastDescription);
      this.editButton = (ImageView) view.findViewById(R.id.edit);
      this.descriptionWatcher = watcher;
      // Only layouts with a description field get the watcher, so typing is tracked there alone.
      if (descriptionInput != null)
        descriptionInput.addTextChangedListener(descriptionWatcher);

      this.itemView = view;

      // Used by the swipe base: the complete action on the right, the delete action on the left,
      // and the content view that moves.
      this.rightActionView = (LinearLayout) view.findViewById(R.id.item_complete);
      this.contentView = (RelativeLayout) view.findViewById(R.id.content);
      this.leftActionView = (LinearLayout) view.findViewById(R.id.task_item_delete);
    }

    @Override
    public void onSwipeStarted() {
      // Grays the content and the layer behind it while a swipe is under way.
      contentView.setBackgroundColor(Color.argb(255, 245, 245, 245));
      backLayout.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onViewReleased() {
      // Restores the content's drawable and its resting position, and turns the back layer white.
      contentView.setBackgroundResource(R.drawable.custom_bg);
      contentView.setTranslationX(0);
      backLayout.setBackgroundColor(Color.WHITE);
    }
  }

  /**
   * There is one watcher per holder. item is the entry of the row set by the last bindItem; unlike
   * the row's position, it stays right when rows above are added or removed without a rebind.
   */
  private class DescriptionWatcher implements TextWatcher {
    private TimeEntry item;

    /**
     * Binds the watcher to the entry now at this position. bindItem calls this before setting the
     * field text.
     */
    public void setPosition(int position) {
      this.item = visibleItems.get(position);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Skips text equal to the stored label, which covers the setText done while binding.
      // Otherwise the description is saved by task id, and the same label is set on the matching
      // tree entry.
      if (item != null && !s.toString().equals(item.getLabel())) {
        new TrackerQueries().updateDescription(s.toString(), item
            .getTask().getId());
        updateDescription(s.toString(), item);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }
}
