/*
 * Maps one admission to the admission table by linking a date, the tutoring session it is for, the
 * sale it came from and an AdmissionType. The session and sale are resolved through session_id and
 * sales_id. A voided flag is kept on the row rather than deleting it.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.AdmissionType;
import com.landarel.util.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Records an admission to a tutoring session
 * together with the sale it belongs to.
 */
@Entity
@Table(name = "admission")
public final class Admission extends Data {

    private Date date;
    private TutoringSession session;
    private Sale sale;
    private AdmissionType type;
    /**
     * The constructor does not set this, so every new admission starts with voided false until
     * setVoided is called.
     */
    private boolean voided;

    public Admission() {}
    
    public Admission(Date date, TutoringSession session, Sale sale, AdmissionType type) {
        setDate(date);
        setSession(session);
        setSale(sale);
        setType(type);
    }

    @Column(name = "date")
    @ColumnRenderingHints(columnIndex = 1)
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @ManyToOne
    @JoinColumn(name = "session_id")
    @ColumnRenderingHints(columnIndex = 2)
    public TutoringSession getSession() {
        return session;
    }

    public void setSession(TutoringSession session) {
        this.session = session;
    }

    /**
     * One-to-one through sales_id, so each admission refers to a single sale row.
     */
    @OneToOne
    @JoinColumn(name = "sales_id")
    @ColumnRenderingHints(columnIndex = 3)
    public Sale getSale() {
        return sale;
    }

    public void setSale(Sale sale) {
        this.sale = sale;
    }

    /**
     * Stored by constant name and declared non-null, so a type must be given before the row is
     * inserted.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false)
    @ColumnRenderingHints(columnIndex = 4)
    public AdmissionType getType() {
        return type;
    }

    public void setType(AdmissionType type) {
        this.type = type;
    }

    @Column(name = "voided", nullable = false)
    @ColumnRenderingHints(columnIndex = 5)
    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

}
