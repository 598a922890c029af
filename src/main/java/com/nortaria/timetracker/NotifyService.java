/*
 * Checks running tasks against their plans in the background and raises a status-bar notification
 * when the recorded time plus the current run exceeds the plan. onStartCommand reads the
 * preference and schedules a Timer, first after one minute and then every two; each tick posts to
 * a Handler that starts LoadPlansTask. LoadPlansTask collects running, unfinished tasks of
 * unarchived projects that have a nonzero plan, with the work already done in each plan's period,
 * and its onPostExecute hands the list to checkOvertimes on the same thread. checkOvertimes uses
 * the stored last notification time to decide whether a notification is due for the period. It
 * records the new time through InsertNotificationTask or UpdateNotificationTask and shows at most
 * one notification per run. The timer field is the only state kept between calls, and it is
 * cancelled on restart and on destroy.
 */
package com.nortaria.timetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.nortaria.timetracker.notifications.NotificationQueries;
import com.nortaria.timetracker.notifications.NotificationRecord;
import com.nortaria.timetracker.nortaria.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// =========================================================
// сервис для обработки оповещений (при переработке)
// =========================================================
public class NotifyService extends Service
{
    // таймер, по которому происходит обновление данных и перерисовка
    private Timer refreshTimer;

    /**
     * Binding is not offered; clients can only start the service, and that start is how
     * onStartCommand gets its work.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // проверка переработки по запущенным задачам и выдача оповещения
    private void checkOvertimes(List<PlanItem> items)
    {
        // The list is null when the first query in LoadPlansTask found no rows or failed before
        // building the list, and then nothing is checked.
        if (items != null)
        {
            // начало текущего дня
            Calendar calendar = Calendar.getInstance();
            // Sets midnight today in the default time zone: the hour is set to 0 and minute,
            // second and millisecond are cleared. This value is compared with the last
            // notification time and is also what gets stored as that time.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            long currentDayStart = calendar.getTimeInMillis();

            // текущее время
            long nowTime = Calendar.getInstance().getTimeInMillis();

            // Items are examined in query order, and the loop ends at the first one that triggers
            // a notification; the rest wait for the next timer run.
            for (PlanItem item : items)
            {
                // если запущена задача, проверить на дату текущего оповещения и период
                long factDuration = item.factDuration + AppUtils.minutesBetween(item.startTime, nowTime);
                // The session running since item.startTime is added to the recorded total. For
                // example, 100 recorded plus 30 since start against a plan of 120 gives 130, and
                // the title then shows an overtime of 10.
                if (factDuration > item.plannedDuration)
                {
                    // если есть плановые показатели по периоду и факт уже превышен, выдать оповещение
                    // если последнее оповещение 0 - то выдаем сразу новое и запоминаем
                    boolean needAdd = false;
                    // needUpdate stays false for period 0 and for any value other than 1, 2 or 3,
                    // so such a plan notifies once and not again while its last time is nonzero.
                    boolean needUpdate = false;
                    // A zero last time is handled as no earlier notification, so a new row is
                    // inserted and the notification is shown at once.
                    if (item.lastNotifyTime == 0)
                    {
                        needAdd = true;
                    }
                    else
                    {
                        // текущая дата больше даты конца предыдущего периода и последнего оповещения,
                        // чтобы не сделать больше одного оповещения в период
                        if (item.period == 0) // смотреть нечего
                            needUpdate = false;
                        else if (item.period == 1) // день
                        {
                            // Day period: the stored time is a day start, so a notification
                            // written today equals currentDayStart and after() is false. The next
                            // one waits until tomorrow, when currentDayStart is later.
                            Date notifyDate = new Date(item.lastNotifyTime);
                            Date currentDayDate = new Date(currentDayStart);
                            needUpdate = currentDayDate.after(notifyDate);
                        }
                        else if (item.period == 2) // неделя
                        {
                            // Week period: a notification is due once today's start is later than
                            // the time AppUtils.endOfWeek returns for the last notification.
                            Date notifyDate = new Date(AppUtils.endOfWeek(item.lastNotifyTime));
                            Date currentDayDate = new Date(currentDayStart);
                            needUpdate = currentDayDate.after(notifyDate);
                        }
                        else if (item.period == 3) // месяц
                        {
                            // Month period: the last notification's calendar is moved to the last
                            // day of its month and keeps its time of day. A notification stored at
                            // midnight on the 10th gives midnight on that month's last day, so the
                            // next one is due from the 1st of the following month.
                            Calendar monthEnd = Calendar.getInstance();
                            monthEnd.setTimeInMillis(item.lastNotifyTime);
                            monthEnd.set(Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                            Date notifyDate = new Date(monthEnd.getTimeInMillis());
                            Date currentDayDate = new Date(currentDayStart);
                            needUpdate = currentDayDate.after(notifyDate);
                        }
                    }

                    // новое оповещение добавляем, если определено так или если надо было обновить
                    if (needAdd || needUpdate)
                    {
                        // The database write runs on an AsyncTask thread and is not awaited; the
                        // notification below is built straight away. Both branches store
                        // currentDayStart rather than the current time, and the period checks
                        // above rely on that.
                        if (needUpdate) // обновление
                        {
                            // установить новую дату
                            new UpdateNotificationTask().execute(new NotificationRecord(item.taskId, currentDayStart, item.period));
                        }
                        else // новое
                        {
                            // новое оповещение, сброс счетчика и даты
                            new InsertNotificationTask().execute(new NotificationRecord(item.taskId, currentDayStart, item.period));
                        }

                        // посоздавать оповещения
                        Intent intentAction = new Intent(App.getAppContext(), MainActivity.class); // можно через него и intentAction.putExtra (key, value) передавать
                        // у него указываем то, что нам надо
                        intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // Request code 0 and no flags are used. Tapping brings MainActivity
                        // forward, and CLEAR_TOP with SINGLE_TOP reuses an instance already on top
                        // instead of stacking a new one.
                        PendingIntent pIntent = PendingIntent.getActivity(App.getAppContext(), 0, intentAction, 0);

                        // создаем само оповещение
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.getAppContext())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(AppUtils.getStringResource(R.string.overtime) + " " + Formats.formatDuration(factDuration - item.plannedDuration))
                                .setContentText(Formats.getPeriodName(item.period) + " • " + AppUtils.getStringResource(R.string.plan) + " " + Formats.formatDuration(item.plannedDuration) + " • " + AppUtils.getStringResource(R.string.fact) + " " + Formats.formatDuration(factDuration)) // Текст уведомления
                                .setTicker(AppUtils.getStringResource(R.string.overtime)) // Текст в строке состояния
                                .setSubText(item.taskName + " • " + item.projectName + " • " +  item.clientName) // под
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(pIntent)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setAutoCancel(true);

                        // The title shows the excess over plan and the text shows the period name
                        // with plan and actual totals. The sub-text shows task, project and
                        // client, and auto-cancel removes the notification when it is tapped.
                        Notification notification = notificationBuilder.build();

                        NotificationManager notificationManager = (NotificationManager)App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // A fixed id means each new notification replaces the one already shown
                        // instead of adding another.
                        notificationManager.notify(10077, notification);

                        // более одного раза не выдаем
                        return;
                    }
                }
            }
        }
    }

    // обновление оповещения
    private class UpdateNotificationTask extends AsyncTask<NotificationRecord, Void, Void> {
        /**
         * Only the first record passed is written; the rest of the array is ignored.
         */
        protected Void updateInBackground(NotificationRecord... items)
        {
            NotificationQueries query = new NotificationQueries();
            query.update(items[0]);
            return null;
        }

        @Override
        protected Void doInBackground(NotificationRecord... params)
        {
            // Delegating from doInBackground keeps the database write on the AsyncTask worker
            // thread.
            return updateInBackground(params);
        }
    }

    // добавление нового оповещения
    private class InsertNotificationTask extends AsyncTask<NotificationRecord, Void, Void> {
        /**
         * Works like the update task but adds a new row for the task and period through
         * NotificationQueries.add.
         */
        protected Void insertInBackground(NotificationRecord... items)
        {
            NotificationQueries query = new NotificationQueries();
            query.add(items[0]);
            return null;
        }

        @Override
        protected Void doInBackground(NotificationRecord... params)
        {
            return insertInBackground(params);
        }
    }

    // загрузчик данных
    private class LoadPlansTask extends AsyncTask<Void, Void, List<PlanItem>> {
        /**
         * Returns null when the first query yields no rows, or when an exception is thrown before
         * the list is created. An exception thrown later returns the items gathered up to that
         * point.
         */
        protected List<PlanItem> loadPlans(Void... s)
        {
            List<PlanItem> planItems = null;

            try
            {
                // не через базовый запрос, так как не нужны юзерские фильтры
                // все активные с плановыми показателями и запущенные
                String query = "select t._id, plan.period, plan.plan, tt.starttime, " +
                        "t.name as taskName, p.name as projectName, c.name as clientName, notif.lasttime  from tasks as t " +
                        " left join projects as p " +
                        " on t.projectId = p._id " +
                        " left join clients as c " +
                        " on p.clientId = c._id " +
                        " left join trackers as tt " +
                        " on tt.tobject = t._id AND tt.ttype = 3 " +
                        " left join plans as plan " +
                        " on plan.taskId = t._id " +
                        " left join notifications as notif " +
                        " on plan.taskId = notif.taskId AND plan.period = notif.period " +
                        " where p.archived = 0 AND t.completed = 0 AND tt.running = 1 " +
                        " group by t._id, plan.period, plan.plan,  tt.starttime, t.name, p.name, c.name, notif.lasttime ";

                // The joins pair each task's tracker rows whose ttype is 3 and running is 1 with
                // each of the task's plans and with the notification row for that plan's period. A
                // task with several plans therefore yields one row per plan, and the notification
                // columns are null when none has been stored.
                Cursor cursor = App.openDatabase().rawQuery(query, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    planItems = new ArrayList<PlanItem>();
                    do
                    {
                        long taskId = AppUtils.CursorColumns.getLongColumn(cursor, "t._id");
                        int period = AppUtils.CursorColumns.getIntColumn(cursor, "plan.period");
                        long plannedDuration = AppUtils.CursorColumns.getLongColumn(cursor, "plan.plan");

                        // Plans whose amount reads as zero are skipped without running the second
                        // query.
                        if (plannedDuration != 0)
                        {
                            long startTime = AppUtils.CursorColumns.getLongColumn(cursor, "tt.starttime"); // время запуска
                            String clientName = AppUtils.CursorColumns.getStringColumn(cursor, "clientName"); // клиент
                            String projectName = AppUtils.CursorColumns.getStringColumn(cursor, "projectName"); // проект
                            String taskName = AppUtils.CursorColumns.getStringColumn(cursor, "taskName"); // задача
                            long lastNotifyTime = AppUtils.CursorColumns.getLongColumn(cursor, "notif.lasttime"); // время прошлого уведомления

                            // преобразование "period" для функции
                            int pN = 8; // без ограничения периодом
                            // Maps the stored period 1, 2 or 3 to 0, 1 or 2 for
                            // AppUtils.getPeriodStart and getPeriodEnd. Any other value keeps 8,
                            // which builds no date filter and sums all of the task's jobs.
                            if (period == 1)
                                pN = 0;
                            else if (period == 2)
                                pN = 1;
                            else if (period == 3)
                                pN = 2;

                            // сам запрос факта сейчас в зависимости от периода. Сумма факта по множеству записей всегда должна сложиться с фактом, показанным на
                            // дереве для просмотра факта.
                            String queryFeed = "";
                            String[] args = null;

                            // задачи со времени и по времени
                            if (pN != 8)
                            {
                                // Limits the summed jobs to those whose startDate lies between the
                                // two bounds, with both ends included.
                                queryFeed = " where (startDate >= ? AND startDate <= ?) ";

                                long f = AppUtils.getPeriodStart(pN, null);
                                long t = AppUtils.getPeriodEnd(pN, null);

                                // The argument order matches the placeholders: the two startDate
                                // bounds inside the subquery come first, then the task id in the
                                // outer where, e.g. {start, end, "42"}.
                                args = new String[3];
                                args[args.length - 3] = Long.toString(f);
                                args[args.length - 2] = Long.toString(t);
                                args[args.length - 1] = Long.toString(taskId);
                            }
                            else
                            {
                                // Without a date filter, the only placeholder is the outer task
                                // id.
                                args = new String[1];
                                args[args.length - 1] = Long.toString(taskId);
                            }

                            // сумму берем по конкретной задаче, чтобы не суммировать по всему
                            String q2 = "select t._id, SUM(j.duration) as fact " +
                                    " from tasks as t " +
                                    " left join (select taskId, SUM(duration) as duration from jobs " + queryFeed +
                                    " group by taskId ) as j " +
                                    " on t._id = j.taskId " +
                                    " where t._id = ? " +
                                    " group by t._id ";

                            // The left join keeps the task row even when it has no matching jobs,
                            // so the fact column is then null instead of the row being missing.
                            Cursor c2 = App.openDatabase().rawQuery(q2, args);
                            if (c2 != null && c2.moveToFirst())
                            {
                                long factDuration = AppUtils.CursorColumns.getLongColumn(c2, "fact");
                                planItems.add(new PlanItem(startTime, taskId, plannedDuration, factDuration, period, clientName, projectName, taskName, lastNotifyTime));
                            }
                            // Each per-task cursor is closed inside the loop, so cursors do not
                            // accumulate across many plans.
                            if (c2 != null)
                                c2.close();
                        }
                    } while (cursor.moveToNext());
                }

                if (cursor != null)
                    cursor.close();
            }
            catch (Exception ex)
            {

            }
            return planItems;
        }

        /**
         * This runs on the main thread via onPostExecute, so checkOvertimes posts the notification
         * and starts its AsyncTasks from there.
         */
        protected void publishPlans(List<PlanItem> items)
        {
            NotifyService.this.checkOvertimes(items);
        }

        @Override
        protected List<PlanItem> doInBackground(Void... params)
        {
            return loadPlans(params);
        }

        @Override
        protected void onPostExecute(List<PlanItem> result)
        {
            publishPlans(result);
        }
    }

    // строка отчета
    private class PlanItem
    {
        /**
         * Holds one plan of a running task: the planned amount, the amount recorded in the plan's
         * period, the stored period code, the tracker start time, display names and the last
         * notification time.
         */
        public long taskId;
        public long plannedDuration;
        public long factDuration;
        public int period;
        public long startTime;
        public String clientName;
        public String projectName;
        public String taskName;
        public long lastNotifyTime; // время последнего оповещения

        public PlanItem(long startTime, long taskId, long plannedDuration, long factDuration, int period, String clientName, String projectName, String taskName, long lastNotifyTime)
        {
            this.startTime = startTime;
            this.taskId = taskId;
            this.plannedDuration = plannedDuration;
            this.factDuration = factDuration;
            this.period = period;
            this.clientName = clientName;
            this.projectName = projectName;
            this.taskName = taskName;
            this.lastNotifyTime = lastNotifyTime;
        }
    }

    /**
     * Nothing is set up here; the timer is created on each start command.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    // команда запуска сервиса
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Checking stays off when the preference key has never been stored, and only a stored true
        // enables it. Any earlier timer is cancelled next, so repeated start commands never leave
        // two schedules running.
        boolean enabled = false;

        // включено ли вообще
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        if (prefs.contains("pref_notif_plan"))
            enabled = prefs.getBoolean("pref_notif_plan", true);

        // отключить запуск, если нужно
        if (refreshTimer != null)
            refreshTimer.cancel();

        // просто обновлять таймер только если включено
        if (enabled)
        {
            // The Handler binds to the thread calling onStartCommand, which is the main thread, so
            // LoadPlansTask is started there and not on the Timer's own thread.
            final Handler handler = new Handler();
            TimerTask doAsyncTask = new TimerTask() {
                @Override
                public void run() {
                    try
                    {
                        // Exceptions while posting are dropped so that the TimerTask does not
                        // throw; an uncaught throw would end the Timer thread and all later runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // код обновления текста
                                LoadPlansTask refreshTask = new LoadPlansTask();
                                refreshTask.execute();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                    }
                }
            };

            // первый раз через минуту, затем раз в две минуты
            refreshTimer = new Timer();
            // Timer.schedule with a period uses fixed delay, so a run that starts late shifts the
            // later runs too.
            refreshTimer.schedule(doAsyncTask, 60000, 120000);
        }
        else
            stopSelf();

        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // arrives here with a null intent and reads the preference again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancelling the timer ends its thread, so no load is started after the service is gone.
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

}
