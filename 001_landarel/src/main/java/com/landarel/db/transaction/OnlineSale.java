/*
 * Maps an online sale to the online_sale table: a payer string and a token string, recorded
 * against one Transaction joined through transaction_id.
 */
package com.landarel.db.transaction;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Stores the payer and token of an online sale
 * together with its transaction.
 */
@Entity
@Table(name = "online_sale")
public final class OnlineSale extends Data {

    /**
     * payer and token are plain strings with the default column length and no format check.
     */
    private String payer;
    private String token;
    private Transaction transaction;

    /**
     * The persistence provider requires this constructor for loading rows.
     */
    public OnlineSale() {}

    public OnlineSale(String payer, String token, Transaction transaction) {
        setPayer(payer);
        setToken(token);
        setTransaction(transaction);
    }

    @Column(name = "payer")
    @ColumnRenderingHints(columnIndex = 1)
    public String getPayer() {
        return payer;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    @Column(name = "token")
    @ColumnRenderingHints(columnIndex = 2)
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * One-to-one, so each online sale points at a single transaction row.
     */
    @OneToOne
    @JoinColumn(name = "transaction_id")
    @ColumnRenderingHints(columnIndex = 3)
    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
    
}
