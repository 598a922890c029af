/*
 * Robolectric tests drive the projects screen of the main activity through adding, editing,
 * archiving, deleting, reordering and opening projects, and check both the cards and the database
 * rows. Each test starts the app in its @Before method, seeds clients and projects through
 * ListScreenHelper, then goes through openProjects to get the list. The static helpers
 * openProjects, names, cardMenu, filter and count are shared with the rules test in the same
 * package. Forms started for a result are opened from the intent the main activity recorded and
 * hand their result back through returnResult, so the list sees the saved change.
 */
package com.nortaria.timetracker.projects;

import static com.nortaria.timetracker.clients.ListScreenHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.clients.ClientPickActivity;
import com.nortaria.timetracker.clients.ListScreenHelper;
import com.nortaria.timetracker.database.JobTable;
import com.nortaria.timetracker.database.PaymentTable;
import com.nortaria.timetracker.database.PlanTable;
import com.nortaria.timetracker.database.PriceTable;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.jobs.Job;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.ColorImageButton;
import com.nortaria.timetracker.nortaria.ColorPickerDialog;
import com.nortaria.timetracker.nortaria.attachments.Attachment;
import com.nortaria.timetracker.nortaria.attachments.AttachmentsActivity;
import com.nortaria.timetracker.nortaria.loaders.AttachmentTable;
import com.nortaria.timetracker.payments.PaymentItem;
import com.nortaria.timetracker.planning.PlanningInfo;
import com.nortaria.timetracker.pricing.Price;
import com.nortaria.timetracker.tasks.Task;
import com.nortaria.timetracker.tasks.TasksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The projects screen from the app's start, with the colour picker in the project form. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobsTest {

    /**
     * Main activity started fresh for each test by startApp; the tests use it as the host of the
     * projects list.
     */
    private MainActivity main;
    /**
     * Projects list of the test that runs; it is replaced whenever a test reopens the screen.
     */
    private RecyclerView list;

    @Before
    public void startApp() {
        main = ListScreenHelper.startApp();
    }

    /**
     * Selecting clients first and then projects shows the projects screen again, so later calls in
     * a test rebuild the list from what is stored. The list is read only after settle has run.
     */
    static RecyclerView openProjects(MainActivity main) {
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_clients));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_projects));
        settle();
        return (RecyclerView) main.findViewById(R.id.projects_rv);
    }

    /**
     * Project names of the visible cards, joined the way rows joins them, for example
     * "Website;Shop;".
     */
    static String names(RecyclerView rv) {
        return rows(rv, R.id.project_name);
    }

    /**
     * Opens the popup menu through the card's button frame, waits for it, then clicks the item
     * whose text matches the given string resource.
     */
    static void cardMenu(RecyclerView rv, int position, int title) {
        holder(rv, position).itemView.findViewById(R.id.button_frame).performClick();
        settle();
        clickPopupItem(AppUtils.getStringResource(title));
    }

    /** Chooses active (0) or archived (1) in the spinner the projects screen puts in the toolbar. */
    static Spinner filter(MainActivity main, int position) {
        // The filter spinner is found by type in the whole window, because the screen puts it in
        // the toolbar and not in its own layout.
        Spinner s = ListScreenHelper.find(main.getWindow().getDecorView(), Spinner.class);
        // A negative position only returns the spinner, so a test can read the current choice
        // without changing it.
        if (position >= 0) {
            s.setSelection(position);
            settle();
        }
        return s;
    }

    /**
     * The column text is placed right before " = ?", so a caller can add a condition, as in "ttype
     * = 2 and tobject". Only the id is passed as an argument.
     */
    static long count(String table, String column, long id) {
        Cursor c = App.openDatabase().rawQuery("select count(*) from " + table + " where " + column + " = ?",
                new String[]{Long.toString(id)});
        // count(*) always returns one row, so moveToFirst is not checked before getLong(0).
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /**
     * The client field starts the picker for a result; the test opens that intent, taps the row at
     * the given position and sends the result back to the form.
     */
    private static void pickClient(ProjectActivity form, int position) {
        form.findViewById(R.id.client_edit).performClick();
        Intent pick = nextForResult(form);
        ClientPickActivity picker = open(ClientPickActivity.class, pick);
        tapRow((RecyclerView) picker.findViewById(R.id.clients_rv), position);
        returnResult(form, pick, picker);
    }

    @Test
    public void listAndAddProjects() {
        seedClient("Acme");
        seedClient("Beta");
        list = openProjects(main);
        // No projects are stored yet, so the empty state shows, and the filter starts on the
        // active list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals(AppUtils.getStringResource(R.string.active), filter(main, -1).getSelectedItem());

        // the add button opens the form; an empty name, then a missing client, are refused
        main.findViewById(R.id.fab_projects).performClick();
        Intent add = nextForResult(main);
        ProjectActivity form = open(ProjectActivity.class, add);
        // New projects start as billable.
        assertTrue(((CheckBox) form.findViewById(R.id.billable_switch)).isChecked());
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(R.string.err_msg_name),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.input_layout_name)).getError()));
        type(form, R.id.name_edit, "Website");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // A name without a client keeps the form open, and a toast names the missing client field.
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.fill_field) + " " + form.getString(R.string.client),
                ShadowToast.getTextOfLatestToast());
        pickClient(form, 0);
        assertEquals("Acme", field(form, R.id.client_edit));

        // the colour button opens the swatch dialog; a swatch sets the colour and closes it
        ColorImageButton colour = (ColorImageButton) form.findViewById(R.id.colorButton);
        colour.performClick();
        // The colour button shows its swatch dialog as the latest dialog, and the b10 swatch gives
        // the colour checked below.
        ColorPickerDialog dialog = (ColorPickerDialog) latestDialog();
        dialog.findViewById(R.id.b10).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0xFF2196F3, colour.getBtnColor());
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The saved form returns its result to the main activity, which adds the card.
        returnResult(main, add, form);

        main.findViewById(R.id.fab_projects).performClick();
        add = nextForResult(main);
        form = open(ProjectActivity.class, add);
        type(form, R.id.name_edit, "Shop");
        pickClient(form, 1);
        ((CheckBox) form.findViewById(R.id.billable_switch)).setChecked(false);
        shadowOf(form).clickMenuItem(R.id.action_save);
        returnResult(main, add, form);

        // cards in the order added, with client and colour
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals("Website;Shop;", names(list));
        assertEquals("Acme;Beta;", rows(list, R.id.client_name));
        assertEquals(0xFF2196F3, ((ColorDrawable) holder(list, 0).itemView.findViewById(R.id.project_color).getBackground()).getColor());
        // Both lists are read from the table in the order they were added, so index 0 is Website
        // and index 1 is Shop.
        Project website = new ProjectTable().getAllRecords(1, 0, null).get(0);
        Project shop = new ProjectTable().getAllRecords(1, 0, null).get(1);
        assertTrue(website.isBillable());
        assertFalse(shop.isBillable());

        // a card sums its tasks and jobs
        TaskTable tasks = new TaskTable();
        tasks.insertTask(new Task("Design", website.getId(), true, Color.RED, false, "", ""));
        tasks.insertTask(new Task("Build", website.getId(), true, Color.RED, false, "", ""));
        Task build = tasks.getTasks(0, website.getId(), null).get(1);
        // Marks Build as completed, so the card counts two tasks with one completed, shown as "2 •
        // 1 • 1".
        tasks.updateCompleted(new Task("Build", website.getId(), true, Color.RED, true, "", "", build.getId(), 0));
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 4, 9, 0, 0);
        long start = day.getTimeInMillis();
        // The second job ends 74 hours after the first starts, three full days and two hours
        // later, so the card shows 3 days.
        long end = start + (3 * 24 + 2) * 3600000L;
        // The first job lasts two hours, 120 minutes for 100; the second lasts one hour, 60
        // minutes for 50. The card therefore totals 180 minutes and 150.
        new JobTable().insert(new Job(website.getClientId(), "", website.getId(), "", build.getId(), "", 0, start, start + 7200000L, 120, 100f, "", 0, 0f));
        new JobTable().insert(new Job(website.getClientId(), "", website.getId(), "", build.getId(), "", 0, end - 3600000L, end, 60, 50f, "", 0, 0f));
        // The list is reopened so the card totals are read again from the new task and job rows.
        list = openProjects(main);
        String card = text(holder(list, 0).itemView);
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(App.getAppContext());
        assertTrue(card, card.contains(AppUtils.getStringResource(R.string.tasks) + " 2 \u2022 1 \u2022 1"));
        assertTrue(card, card.contains(df.format(start) + " - " + df.format(end) + " , " + AppUtils.getStringResource(R.string.days) + " 3"));
        assertTrue(card, card.contains(Formats.formatDuration(180)));
        assertTrue(card, card.contains(AppUtils.formatCurrency(150f)));

        // archiving moves a card to the archived list; restoring brings it back
        cardMenu(list, 1, R.string.cpt_archive);
        assertEquals("Website;", names(list));
        assertTrue(new ProjectTable().getRecord(shop.getId()).isArchived());
        filter(main, 1);
        assertEquals("Shop;", names(list));
        // Restoring from the archived list empties that list, and Shop comes back after Website in
        // the active list.
        cardMenu(list, 0, R.string.restore);
        assertEquals("", names(list));
        filter(main, 0);
        assertEquals("Website;Shop;", names(list));
        assertFalse(new ProjectTable().getRecord(shop.getId()).isArchived());
    }

    @Test
    public void editProject() {
        // Shop belongs to Beta, so picking client row 0 (Acme) changes the client and shows that
        // the edit was stored.
        long acme = seedClient("Acme");
        seedProject("Website", acme);
        long shop = seedProject("Shop", seedClient("Beta"));
        // The sort id is kept so the test can check that an edit leaves the card order as it was.
        long sortBefore = new ProjectTable().getRecord(shop).getSortId();
        list = openProjects(main);

        // the card menu's Edit opens the form filled with the stored project
        cardMenu(list, 1, R.string.edit);
        Intent edit = nextForResult(main);
        // The edit intent carries the project id under "id", which the form uses to load the
        // stored project.
        assertEquals(shop, edit.getLongExtra("id", 0));
        ProjectActivity form = open(ProjectActivity.class, edit);
        // Gives the form time to fill from the stored record before its fields are read.
        pause(100);
        assertEquals("Shop", field(form, R.id.name_edit));
        assertEquals("Beta", field(form, R.id.client_edit));
        // The form shows the stored colour, which for a project from seedProject is Color.RED.
        assertEquals(Color.RED, ((ColorImageButton) form.findViewById(R.id.colorButton)).getBtnColor());
        type(form, R.id.name_edit, "Online Shop");
        pickClient(form, 0);
        ((CheckBox) form.findViewById(R.id.billable_switch)).setChecked(false);
        shadowOf(form).clickMenuItem(R.id.action_save);
        returnResult(main, edit, form);

        Project stored = new ProjectTable().getRecord(shop);
        assertEquals("Online Shop", stored.getName());
        assertEquals(acme, stored.getClientId());
        assertFalse(stored.isBillable());
        assertFalse(stored.isArchived());
        // The sort id is unchanged, so the renamed project keeps its place after Website.
        assertEquals(sortBefore, stored.getSortId());
        assertEquals("Website;Online Shop;", names(list));
        assertEquals("Acme;Acme;", rows(list, R.id.client_name));
    }

    /** Gives a project one row in every table under it, and an attachment file. */
    private static File fillProject(long client, long project, String tag) throws Exception {
        new TaskTable().insertTask(new Task(tag, project, true, Color.RED, false, "", ""));
        // The task was just inserted and is the only task of the project, so index 0 gives its id
        // for the rows below.
        long task = new TaskTable().getTasks(0, project, null).get(0).getId();
        long now = System.currentTimeMillis();
        new JobTable().insert(new Job(client, "", project, "", task, "", 0, now - 3600000L, now, 60, 10f, "", 0, 0f));
        Loader loader = new Loader(App.getAppContext());
        PriceTable.add(new Price(client, project, task, 25f, "", "", ""), loader);
        new PlanTable().insert(new PlanningInfo(client, project, task, 120, 1, "", "", "", 0));
        new PaymentTable().insert(new PaymentItem(0, client, "", project, "", task, "", now, "", 1, 60, 10f));
        // A real file, so the delete test can check it is removed from disk with the project's
        // attachment.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), tag + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tag.getBytes());
        }
        AttachmentTable.addAsync(new Attachment(Attachment.AttachmentOwner.Project.ordinal(), project,
                Attachment.AttachmentType.File, tag, now, 3, Uri.fromFile(file)), loader);
        // The attachment is added asynchronously; settle lets it be written before the test counts
        // rows.
        settle();
        return file;
    }

    @Test
    public void deleteProjectAndEverythingUnderIt() throws Exception {
        long acme = seedClient("Acme");
        long website = seedProject("Website", acme);
        long shop = seedProject("Shop", acme);
        File websiteFile = fillProject(acme, website, "web");
        File shopFile = fillProject(acme, shop, "shop");
        // Each pair is a table and its project column; the column names differ in case between
        // tables.
        String[][] tables = {{"tasks", "projectid"}, {"jobs", "projectid"}, {"prices", "projectId"},
                {"plans", "projectId"}, {"payments", "projectid"}, {"attachments", "aID"}};
        list = openProjects(main);

        // cancelling the confirmation keeps everything
        cardMenu(list, 0, R.string.cpt_delete);
        AlertDialog confirm = (AlertDialog) latestDialog();
        // The confirmation dialog shows the delete-project message; the negative button cancels
        // it.
        assertTrue(text(confirm.getWindow().getDecorView()).contains(AppUtils.getStringResource(R.string.delete_project)));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("Website;Shop;", names(list));

        // confirming removes the project and every row and file under it, and nothing else
        cardMenu(list, 0, R.string.cpt_delete);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Shop;", names(list));
        assertEquals(0, count("projects", "_id", website));
        // Also checks that no tracker row refers to the deleted project.
        assertEquals(0, count("trackers", "ttype = 2 and tobject", website));
        for (String[] t : tables) {
            // For each table Website has no rows left while Shop keeps its one row, so the delete
            // reached only the chosen project.
            assertEquals(t[0], 0, count(t[0], t[1], website));
            assertEquals(t[0], 1, count(t[0], t[1], shop));
        }
        assertFalse(websiteFile.exists());
        assertTrue(shopFile.exists());
    }

    @Test
    public void reorderProjectsKeepsTheOrder() {
        long acme = seedClient("Acme");
        seedProject("Alpha", acme);
        // a deleted project leaves a gap in the sort ids
        ProjectTable.delete(new ProjectTable().getRecord(seedProject("Old", acme)), new Loader(App.getAppContext()));
        seedProject("Bravo", acme);
        seedProject("Charlie", acme);
        list = openProjects(main);
        assertEquals("Alpha;Bravo;Charlie;", names(list));

        // long-press Charlie, drag it up two places, back down one, and let go
        ItemTouchHelper.Callback drag = ListScreenHelper.touchCallback(list);
        assertTrue(drag.isLongPressDragEnabled());
        RecyclerView.ViewHolder charlie = holder(list, 2);
        drag.onSelectedChanged(charlie, ItemTouchHelper.ACTION_STATE_DRAG);
        // Charlie moves from place 2 to 1, then 0, then back to 1, ending one place higher; settle
        // runs after each move.
        for (int to : new int[]{1, 0, 1}) {
            drag.onMove(list, charlie, holder(list, to));
            settle();
        }
        // Letting go ends the drag; the new order is saved then.
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        settle();
        assertEquals("Alpha;Charlie;Bravo;", names(list));
        // the order is stored: it comes back on the next visit
        assertEquals("Alpha;Charlie;Bravo;", names(openProjects(main)));
    }

    @Test
    public void tapAfterADragOpensTheTappedCard() {
        long acme = seedClient("Acme");
        seedProject("Alpha", acme);
        long bravo = seedProject("Bravo", acme);
        seedProject("Charlie", acme);
        list = openProjects(main);
        ItemTouchHelper.Callback drag = ListScreenHelper.touchCallback(list);
        // Only one move and no settle, so the list is not reloaded before the tap.
        RecyclerView.ViewHolder charlie = holder(list, 2);
        drag.onSelectedChanged(charlie, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, charlie, holder(list, 1));
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        // Bravo's card moved down without being bound again; it is tapped before the list reloads
        holder(list, 2).itemView.findViewById(R.id.project_cardView).performClick();
        // The tap must open the tasks of the project now shown on that card, Bravo, and not of the
        // project bound there before the move.
        assertEquals(bravo, nextForResult(main).getLongExtra("projectId", 0));
    }

    @Test
    public void editedNameSurvivesRotation() {
        seedProject("Shop", seedClient("Acme"));
        list = openProjects(main);
        cardMenu(list, 0, R.string.edit);
        // Built through an ActivityController so the form can be recreated like a rotation.
        ActivityController<ProjectActivity> form = Robolectric.buildActivity(ProjectActivity.class, nextForResult(main)).setup();
        pause(100);
        type(form.get(), R.id.name_edit, "Online Shop");
        // Recreating the form must keep the name typed but not saved, and not load the stored name
        // again.
        form.recreate();
        pause(100);
        assertEquals("Online Shop", field(form.get(), R.id.name_edit));
    }

    @Test
    public void openTasksAndAttachmentsOfAProject() {
        long acme = seedClient("Acme");
        seedProject("Website", acme);
        long shop = seedProject("Shop", acme);
        // Shop gets one task, so the tasks screen it opens has a row to find.
        new TaskTable().insertTask(new Task("Checkout", shop, true, Color.RED, false, "", ""));
        list = openProjects(main);

        // tapping a card opens its tasks
        holder(list, 1).itemView.findViewById(R.id.project_cardView).performClick();
        // The card starts the tasks screen for a result, passing the project id and the client
        // name.
        Intent tasksIntent = nextForResult(main);
        assertEquals(shop, tasksIntent.getLongExtra("projectId", 0));
        assertEquals("Acme", tasksIntent.getStringExtra("clientName"));
        TasksActivity tasks = open(TasksActivity.class, tasksIntent);
        assertEquals("Shop", field(tasks, R.id.task_project));
        assertTrue(text(tasks.findViewById(R.id.tasks_rv)).contains("Checkout"));

        // the attachments button opens the project's attachments
        holder(list, 1).itemView.findViewById(R.id.attachments_button).performClick();
        // The attachments screen is started without a result, so its intent is read from the
        // started activities.
        Intent attachIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Attachment.AttachmentOwner.Project.ordinal(), attachIntent.getIntExtra("attachmentKind", -1));
        assertEquals(shop, attachIntent.getLongExtra("attachmentId", 0));
        AttachmentsActivity attachments = open(AttachmentsActivity.class, attachIntent);
        // The attachments screen shows the project name and its client name in two fields.
        assertEquals("Shop", field(attachments, R.id.task_name1));
        assertEquals("Acme", field(attachments, R.id.task_name2));
    }
}
