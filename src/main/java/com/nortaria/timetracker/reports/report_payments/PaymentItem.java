package com.nortaria.timetracker.reports.report_payments;

import com.nortaria.timetracker.nortaria.NamedEntry;

import java.util.HashMap;

/**
 * One row of the payments report. Type 4 is the title and 5 the totals; the by-client and by-date
 * totals sum types 3 and 1.
 */
public class PaymentItem extends NamedEntry {
    private long duration;     //продолжительность
    private float cost;          //сумма
    private int type;            //тип строки
    private int kind;            //вид записи
    /**
     * Marked rows are left out of the by-client totals.
     */
    private boolean marked;      //признак пометки

    private HashMap<Long,Long> dates;

    /***
     * Основной конструктор
     * @param name наименование
     * @param duration продолжительность
     * @param amount сумма
     * @param type тип строки
     * @param kind вид записи
     * @param marked признак пометки
     */
    public PaymentItem(String name, long duration, float amount, int type, int kind, boolean marked){
        this.name= name;
        this.duration= duration;
        this.cost= amount;
        this.type= type;
        this.kind= kind;
        this.marked= marked;
        // Starts empty, so it is never null.
        this.dates= new HashMap<>(); //по умолчанию чистый словарь
    }

    /***
     * Устанавливаем сумму
     * @param amount сумма
     */
    public void setCost(float amount){
        // Used to fill the totals row once its sums are known.
        this.cost= amount;
    }

    /***
     * Устанавливаем продолжительность
     * @param duration продолжительность
     */
    public void setDuration(long duration){
        this.duration= duration;
    }

    /***
     * Геттер продолжительности
     */
    public long getDuration(){
        return duration;
    }

    /***
     * Геттер суммы
     */
    public float getCost(){
        return cost;
    }

    /***
     * Тип строки
     */
    public int getType(){
        return type;
    }

    /***
     * Геттер признака пометки
     */
    public boolean isMarked() {
        return marked;
    }

    /***
     * Вид записи
     */
    public int getKind() {
        return kind;
    }
}
