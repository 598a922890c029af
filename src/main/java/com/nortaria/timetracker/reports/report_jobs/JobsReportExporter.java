package com.nortaria.timetracker.reports.report_jobs;

import android.os.StrictMode;
import android.text.format.DateFormat;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.biff.RowsExceededException;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.WorkbookSettings;
import jxl.Workbook;
import jxl.write.WriteException;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.SettingsBundle;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Writes the rows of the jobs report to a one-sheet .xls file in the external cache directory and
 * returns that file.
 */
public class JobsReportExporter {
    private SettingsBundle params= null;

    public JobsReportExporter(SettingsBundle params){
        this.params= params;
    }
//******************************************************************************************************************
    public File exportToExcel(ArrayList<JobRow> rows){
        // A null list yields null and no file. An empty or one-element list still produces a file
        // with zero totals and no data rows.
        if (rows==null) return null;

        //сброс политики виртуальной машины
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // An empty builder sets a VM policy with no detections or penalties. It replaces any
        // policy set earlier for the whole process, not just for this export.
        StrictMode.setVmPolicy(builder.build());
//-------------------------------------------------------------------------------------------------------------------
        String filename;
        // The name comes from a localized string, so each export overwrites the previous file of
        // the same language. getExternalCacheDir() returns null when shared storage is
        // unavailable, and File then treats the name as a relative path.
        filename= AppUtils.getStringResource(R.string.report_completion).trim()+".xls";

        //создание временного файла
        File file= new File(App.getAppContext().getExternalCacheDir(),filename);

        //установка локали
        WorkbookSettings setLocal= new WorkbookSettings();
        // The currency locale is used when set; otherwise en_US is the fallback, so the workbook
        // always gets a locale.
        if (new CurrencyInfo().getLocale()!=null)
            setLocal.setLocale(new CurrencyInfo().getLocale());
        else
            setLocal.setLocale(new Locale("en","US"));

        try {
            // Opened in the outer try. An IOException here skips the whole sheet, and null is
            // returned.
            WritableWorkbook workbook = Workbook.createWorkbook(file,setLocal);

            //создаем новый лист в документе xls, а также присваиваем ему имя
            WritableSheet open_list = workbook.createSheet(
                    AppUtils.getStringResource(R.string.app_name), 0 ); //sheet index (Лист (с отсчетом от нуля))

            // An exception while building cells stops the layout early. The workbook is still
            // passed to write() and close() below, so the file may hold only the rows written so far.
            try {
//формируем заголовок---------------------------------------------------------------------------------------------
                Label name;

                //создание шрифта и стиля под заголовок
                WritableFont font= new WritableFont(
                        WritableFont.ARIAL, //шрифт
                        16
                );
                WritableCellFormat name_cell= new WritableCellFormat(font); //форматирование ячейки по заданному стилю
                name_cell.setWrap(true);

                // Fixed top block: title at row 0, report date at row 2, period at row 3. Row 1
                // stays blank.
                name= new  Label(
                        0, //col
                        0, //row
                        AppUtils.getStringResource(R.string.report_completion),
                        name_cell
                );
                open_list.addCell(name);
//----------------------------------------------------------------------------------------------------------------
                //получаем текущую дату
                long reportDate= Calendar.getInstance().getTimeInMillis();
                String currentDate= DateFormat.getMediumDateFormat(App.getAppContext()).format(reportDate);

                Label date;

                date= new  Label(
                        0, //col
                        2, //row
                        AppUtils.getStringResource(R.string.reportDate)+": "+currentDate);

                open_list.addCell(date);
//----------------------------------------------------------------------------------------------------------------
                Label myPeriod;

                // "filter" is the period index. periodLabel also receives the whole bundle, not
                // just the index.
                int indexPeriod= params.getInt("filter");
                String periodName=
                        AppUtils.periodLabel(indexPeriod,
                                AppUtils.getStringResource(R.string.period),
                                params.getBundle()
                        );
                myPeriod= new  Label(
                        0, //col
                        3, //row
                        periodName);

                open_list.addCell(myPeriod);
//----------------------------------------------------------------------------------------------------------------
                Label clientCell= null; //отчащий за имя клиента

                Label projectCell= null; //отчащий за имя проекта

                Label taskCell= null; //отчащий за имя заадчи

                // The style numbers shift one level for each active filter. Defaults are project 2
                // and job 3. A client filter makes them project 0 and job 1, and a project filter
                // then sets job to 0. Hidden jobs use the job value + 2, e.g. 3+2=5 or 1+2=3.
                int projectIndent=2; //оформление строк проектов по умолчанию
                int jobIndent=3; //оформление строк работ по умолчанию
                // Starts at the period row (3), and each active filter is pre-incremented onto the
                // next row. The later +2 leaves one blank row before the table header. Example:
                // client and project filters use rows 4 and 5, the header goes to row 7 and the
                // first data row to row 8. With no filters the header is at row 5.
                int currentRow=3; //показание текущего ряда (по-умлочанию 3)

                // Background per row type. Each active filter moves the palette down a level. With
                // a client filter, projects take LIGHT_GREEN and jobs take VERY_LIGHT_YELLOW; with a project
                // filter as well, jobs take LIGHT_GREEN. Client rows always use LIGHT_GREEN.
                Colour fonClient= Colour.LIGHT_GREEN,
                        fonProject= Colour.VERY_LIGHT_YELLOW,
                        fonTask= Colour.WHITE;

//----------------------------------------------------------------------------------------------------------------
                if (params.getLong("clientId")!=0) {
                    String client= AppUtils.getStringResource(R.string.client) + ": " + params.getString("clientName");

                    clientCell= new Label(
                            0, //col
                            ++currentRow, //row
                            client);

                    open_list.addCell(clientCell);

                    fonProject= Colour.LIGHT_GREEN;
                    fonTask= Colour.VERY_LIGHT_YELLOW;
                    projectIndent=0;
                    jobIndent=1;
                }
//----------------------------------------------------------------------------------------------------------------
                if (params.getLong("projectId")!=0) {
                    String project= AppUtils.getStringResource(R.string.project) + ": " + params.getString("projectName");

                    projectCell= new Label(
                            0, //col
                            ++currentRow, //row
                            project);

                    open_list.addCell(projectCell);

                    fonTask= Colour.LIGHT_GREEN;
                    jobIndent=0;
                }
//----------------------------------------------------------------------------------------------------------------
                if (params.getLong("taskId")!=0) {
                    String task= AppUtils.getStringResource(R.string.task) + ": " + params.getString("taskName");

                    taskCell= new Label(
                            0, //col
                            ++currentRow, //row
                            task);

                    open_list.addCell(taskCell);
                }
//***************************************************************************************************************
                currentRow+=2; //строка заголовков таблицы
//***************************************************************************************************************
                //создание шрифта и стиля под заголовки таблицы
                WritableFont table_head_font=new WritableFont(
                        WritableFont.ARIAL, //шрифт
                        10,
                        WritableFont.BOLD
                );
//****************************************************************************************************************
                WritableCellFormat table_head_row= new WritableCellFormat(table_head_font);
                table_head_row.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
                table_head_row.setWrap(true);
                table_head_row.setAlignment(Alignment.CENTRE); //горизонтальное выравнивание
                table_head_row.setVerticalAlignment(VerticalAlignment.CENTRE); //вертикальное выравнивание

                //устанавливаем ширину колонок
                //ширина колонки Название - 55 (по-умолчанию)
                open_list.setColumnView(0,55);

                //ширина колонки Продолджтельность - 15 (по-умолчанию)
                open_list.setColumnView(1,15);

                //ширина колонки Сумма - 15 (по-умолчанию)
                open_list.setColumnView(2,15);

                //добавляем строку заголовков таблицы
                Label table_header;

                //создаем колонку с заголовком
                String header= AppUtils.getStringResource(R.string.job);

                table_header= new Label(
                        0, //col
                        currentRow, //row
                        header,
                        table_head_row
                );
                open_list.addCell(table_header);
//----------------------------------------------------------------------------------------------------------------
                //создаем колонку с заголовком
                header= AppUtils.getStringResource(R.string.reportDuration);

                table_header= new Label(
                        1, //col
                        currentRow, //row
                        header,
                        table_head_row
                );
                open_list.addCell(table_header);
//----------------------------------------------------------------------------------------------------------------
                //создаем колонку с заголовком
                header= AppUtils.getStringResource(R.string.reportCost)+
                        ", "+(new CurrencyInfo().getSymbol());

                // The currency symbol appears only in this header; the amounts below are formatted
                // as plain numbers.
                table_header= new Label(
                        2, //col
                        currentRow, //row
                        header,
                        table_head_row
                );
                open_list.addCell(table_header);

                currentRow++; //переходим на следующий ряд

//формируем таблицу данных::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

                long duraionTotal=0;
                float amountTotal=0;

                // The first element is an empty title row and the second carries the totals. Only
                // the third element onwards becomes a table row, so the list must keep this order.
                int count=0; //счетчик выборки обозреваемых данных
                //трактуем каждый элемент выборки
                for (JobRow item:rows) {
                    count++;

                    //первая строка в полученной выборке отчета - это заголовок с пустыми значениями
                    //поэтому он нам не нужен!
                    if (count==1) continue;

                    //вторая строка - это строка с итогами по продолжительности и сумме
                    if (count==2){
                        // Totals are taken as given from the second element, not summed from the
                        // rows written here.
                        duraionTotal=item.getDuration();
                        amountTotal=item.getAmount();
                        continue;
                    }
//****************************************************************************************************************
                    //создание шрифта и стиля под тело таблицы
                    WritableFont body_font=new WritableFont(
                            WritableFont.ARIAL, //шрифт
                            10
                    );
//******************************************************************************************************************
                    //нужен шрифт и стиль под первую колонку с наименованиями
                    WritableCellFormat caption_cell= new WritableCellFormat(body_font);

                    // Styles and the font are rebuilt for every row, so the smaller size set on a
                    // hidden job's font does not carry over to the next row.
                    caption_cell.setBorder(Border.ALL, BorderLineStyle.THIN);
                    caption_cell.setWrap(true);

                    //нужен шрифт и стиль для колонки с данными
                    WritableCellFormat data_cell= new WritableCellFormat(body_font);

                    data_cell.setBorder(Border.ALL, BorderLineStyle.THIN);
                    data_cell.setAlignment(Alignment.RIGHT); //горизонтальное выравнивание
                    data_cell.setVerticalAlignment(VerticalAlignment.CENTRE); //вертикальное выравнивание

//****************************************************************************************************************
                    if (item.getType()==1){
                        // Type 1 is a client, 2 a project, 3 a job. Any other type keeps the plain
                        // style with no background.
                        caption_cell.setBackground(fonClient); //фон колонки
                        data_cell.setBackground(fonClient); //фон колонки

                    } else if (item.getType()==2){
                        caption_cell.setBackground(fonProject); //фон колонки
                        data_cell.setBackground(fonProject); //фон колонки
                        caption_cell.setIndentation(projectIndent);

                    } else if (item.getType()==3){ //Работа

                        if (item.isHidden()){ //если работа скрыта
                            // Hidden jobs get no background and a smaller font (9 instead of 10).
                            caption_cell.setIndentation(jobIndent+2);
                            body_font.setPointSize(9);

                        } else {
                            caption_cell.setIndentation(jobIndent);
                            caption_cell.setBackground(fonTask); //фон колонки
                            data_cell.setBackground(fonTask); //фон колонки
                        }
                    }
//****************************************************************************************************************
                    //добавляем строку с конкретной работой
                    Label slave_row;

                    //первая  колонка - это наименование работы, клиента или проекта
                    String jobItem=item.getName();

                    slave_row= new Label(
                            0, //col
                            currentRow, //row
                            jobItem,
                            caption_cell
                    );
                    open_list.addCell(slave_row);
//----------------------------------------------------------------------------------------------------------------
                    //создаем вторую колонку с продолжительностью работы
                    String durationJob= Formats.formatDuration(item.getDuration());

                    // Duration and amount are passed as formatted strings.
                    slave_row= new Label(
                            1, //col
                            currentRow, //row
                            durationJob,
                            data_cell
                    );
                    open_list.addCell(slave_row);
//----------------------------------------------------------------------------------------------------------------
                    //создаем третью колонку с суммой заработка
                    String amountJob= AppUtils.formatNumber(item.getAmount());
                    slave_row= new Label(
                            2, //col
                            currentRow, //row
                            amountJob,
                            data_cell
                    );
                    open_list.addCell(slave_row);

                    // Each data row takes one sheet row, and the totals row follows directly after
                    // the last one.
                    currentRow++; //переходим на следующий ряд
                }

//формируем итоги:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

                //создание шрифта и стиля под итоги
                WritableFont footer_font=new WritableFont(
                        WritableFont.ARIAL, //шрифт
                        10,
                        WritableFont.BOLD
                );
//----------------------------------------------------------------------------------------------------------------
                Label caption_cell; //заголовочная колонка

                //создание шрифта и стиля под заголовочную колонки
                WritableCellFormat caption_cell_style= new WritableCellFormat(footer_font);

                caption_cell_style.setAlignment(Alignment.RIGHT); //горизонтальное выравнивание
                caption_cell_style.setVerticalAlignment(VerticalAlignment.CENTRE); //вертикальное выравнивание

                //изменяем высоту строки с общим количеством и суммой
                open_list.setRowView(currentRow,320);

                //устанавливаем заголовок к коленке
                caption_cell= new Label(
                        0, //col
                        currentRow, //row
                        AppUtils.getStringResource(R.string.total),
                        caption_cell_style
                );
                open_list.addCell(caption_cell);
//----------------------------------------------------------------------------------------------------------------
                Label cell; //отображает данные
                //устанавливаем продолжительность работы
                cell= new Label(
                        1, //col
                        currentRow, //row
                        Formats.formatDuration(duraionTotal),
                        caption_cell_style
                );
                open_list.addCell(cell);
//----------------------------------------------------------------------------------------------------------------
                //устанавливаем сумма заработка
                cell= new Label(
                        2, //col
                        currentRow, //row
                        AppUtils.formatNumber(amountTotal),
                        caption_cell_style
                );
                open_list.addCell(cell);

//**************************************************************************************************************
                //создаем подпись в конце xls файла
                Label make_file;
                //создание шрифта и стиля под подпись
                WritableFont make_font= new WritableFont(
                        WritableFont.ARIAL, //шрифт
                        10,
                        WritableFont.NO_BOLD,
                        false,
                        UnderlineStyle.NO_UNDERLINE,
                        Colour.DARK_GREEN
                );
                WritableCellFormat make_font_style= new WritableCellFormat(make_font); //форматирование ячейки по заданному стилю

                // Four rows below the totals, leaving three blank rows before the signature line.
                make_file= new  Label(
                    0, //col
                    currentRow+4, //row
                    AppUtils.getStringResource(R.string.poweredBy) +
                        " " +
                        AppUtils.getStringResource(R.string.app_name) +
                        " - " + AppUtils.getStringResource(R.string.app_description),
                    make_font_style
                );
                open_list.addCell(make_file);
//**************************************************************************************************************

            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }

            // write() runs before close(), and both run even when the inner try stopped early;
            // close() runs even when write() fails, so the file is released.
            try {
                workbook.write();
            } finally {
                try {
                    workbook.close();
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A file that could not be made or written is not handed out.
            return null;
        }

        return file;
    }
}
