/*
 * Maps a register batch to the batch table: the terminal it belongs to, the day range it covers,
 * and three float discrepancy totals for credit, cash and check. The JPA annotations sit on the
 * getters, so the persistence provider reads and writes state through these accessors rather than
 * the fields. Each getter's ColumnRenderingHints index fixes its display column, from 1 to 6. The
 * shared FORMAT is used by toTableString, which turns a batch into a one-line label for tables.
 */
package com.landarel.db.reports;

import com.landarel.db.location.Terminal;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A data class that represents a register batch.
 */
@Entity
@Table(name="batch")
public final class Batch extends Data {
    
    /**
     * The format with which date objects should be outputed.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    // Fields
    private Terminal terminal;
    /**
     * toTableString shows only the day part of these dates, since FORMAT prints year-month-day.
     */
    private Date startDate;
    private Date endDate;
    /**
     * These are primitive floats, so a batch made with the no-argument constructor reports 0.0 for
     * every discrepancy rather than null.
     */
    private float creditDiscrepancy;
    private float cashDiscrepancy;
    private float checkDiscrepancy;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Batch without setting the fields.
     */
    public Batch() { }
    
    /**
     * Constructs a new batch with the given fields.
     * @param terminal
     * @param startDate
     * @param endDate
     * @param creditDiscrepancy
     * @param cashDiscrepancy
     * @param checkDiscrepancy
     */
    public Batch(Terminal terminal, Date startDate, Date endDate, float creditDiscrepancy, float cashDiscrepancy,
            float checkDiscrepancy) {
        // Each argument goes straight into its setter with no checks, so a null terminal or null
        // dates are accepted here and only fail later, when toTableString dereferences them.
        setTerminal(terminal);
        setStartDate(startDate);
        setEndDate(endDate);
        setCreditDiscrepancy(creditDiscrepancy);
        setCashDiscrepancy(cashDiscrepancy);
        setCheckDiscrepancy(checkDiscrepancy);
    }
    
    // GETTERS AND SETTERS
    
    @ManyToOne
    @JoinColumn(name="terminal_id")
    @ColumnRenderingHints(columnIndex=1)
    public Terminal getTerminal() { return terminal; }
    
    public void setTerminal(Terminal terminal) { this.terminal = terminal; }
    
    @Column(name="start_date")
    @ColumnRenderingHints(columnIndex=2)
    public Date getStartDate() { return startDate; }
    
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    
    @Column(name="end_date")
    @ColumnRenderingHints(columnIndex=3)
    public Date getEndDate() { return endDate; }
    
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    
    @Column(name="credit_discrepancy")
    @ColumnRenderingHints(columnIndex=4)
    public float getCreditDiscrepancy() { return creditDiscrepancy; }
    
    public void setCreditDiscrepancy(float creditDiscrepancy) { this.creditDiscrepancy = creditDiscrepancy; }
    
    @Column(name="cash_discrepancy")
    @ColumnRenderingHints(columnIndex=5)
    public float getCashDiscrepancy() { return cashDiscrepancy; }
    
    public void setCashDiscrepancy(float cashDiscrepancy) { this.cashDiscrepancy = cashDiscrepancy; }
    
    @Column(name="check_discrepancy")
    @ColumnRenderingHints(columnIndex=6)
    public float getCheckDiscrepancy() { return checkDiscrepancy; }
    
    public void setCheckDiscrepancy(float checkDiscrepancy) { this.checkDiscrepancy = checkDiscrepancy; }
    
    // TO TABLE STRING

    @Override
    public String toTableString() {
        // This reaches through the terminal to its store, so the terminal, its store and both
        // dates must be non-null or it throws NullPointerException. For example, id 12, store
        // nickname North and terminal id 3 give "Batch 12 [North Register 3] [start to end]", with
        // both dates in year-month-day form.
        return String.format("Batch %d [%s Register %d] [%s to %s]",
                getId(),
                getTerminal().getStore().getNickname(),
                getTerminal().getId(),
                FORMAT.format(getStartDate()),
                FORMAT.format(getEndDate()));
    }
}
