/*
 * Holds one holiday row as plain public fields, turning the stored year-first date string into a
 * Date when it is built.
 */
package com.fentavio.app.feriados;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Feriado {
    public long id;
    public String pais;
    public String estado;
    public String nome;
    public boolean repitir;
    public Date data;

    public Feriado(long id, String pais, String estado, String nome, boolean repitir, String data) {
        this.id = id;
        this.pais = pais;
        this.estado = estado;
        this.nome = nome;
        this.repitir = repitir;
        SimpleDateFormat postFormater = new SimpleDateFormat(DbAdapter.DATE_FORMAT_WRITE);
        try {
            // If the string does not match the year-first format, the stack trace is printed and
            // data stays null.
            this.data = postFormater.parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
