/*
 * Maps a sellable item to the product table with a name, ProductType, price and owned limit, plus
 * optional one-to-one links to the TutoringSession or SeasonPass it sells. The other side owns
 * those two links through its product field; Product cascades every operation to them and loads
 * them eagerly. getSalesName derives the display name from the type and the linked item, and
 * toTableString reuses it. A session ticket is therefore labelled by its course and headings
 * rather than by the stored name.
 */
package com.landarel.db.transaction;

import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.io.Data;
import com.landarel.util.db.ProductType;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A data class that represents a product.
 */
@Entity
@Table(name="product")
public final class Product extends Data {
    
    // Fields
    private String name;
    private ProductType type;
    private float price;
    private int limit;
    private TutoringSession session;
    private SeasonPass pass;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Product without setting the fields.
     */
    public Product() { }
    
    /**
     * Constructs a new Product with the given fields.
     * @param name
     * @param type
     * @param price
     * @param limit
     */
    public Product(String name, ProductType type, float price, int limit) {
        // Only the four scalar fields are set here; session and pass stay null until attached, and
        // getSalesName reports a null link as a deleted item for the matching type.
        setName(name);
        setType(type);
        setPrice(price);
        setLimit(limit);
    }
    
    // GETTERS AND SETTERS
    
    @Column(name="name")
    public String getName() { return name; }
    
    public void setName(String name) { this.name = name; }
    
    @Enumerated(EnumType.STRING)
    @Column(name="type", nullable=false)
    @ColumnRenderingHints(columnIndex=2)
    public ProductType getType() { return type; }
    
    public void setType(ProductType type) { this.type = type; }
    
    @Column(name="price", nullable=false)
    @ColumnRenderingHints(columnIndex=3)
    public float getPrice() { return price; }
    
    public void setPrice(float price) { this.price = price; }
    
    @Column(name="owned_limit", nullable=false)
    @ColumnRenderingHints(columnIndex=4)
    public int getLimit() { return limit; }
    
    public void setLimit(int limit) { this.limit = limit; }
    
    /**
     * Because of mappedBy, the foreign key lives in TutoringSession's product column, so setting
     * only this side does not write the link. orphanRemoval deletes a session once it is detached
     * from its product.
     */
    @OneToOne(targetEntity=TutoringSession.class,
            mappedBy="product",
            cascade={CascadeType.ALL},
            fetch=FetchType.EAGER,
            orphanRemoval=true)
    public TutoringSession getSession() { return session; }
    
    public void setSession(TutoringSession session) { this.session = session; }
    
    @OneToOne(targetEntity=SeasonPass.class,
            mappedBy="product",
            cascade={CascadeType.ALL},
            fetch=FetchType.EAGER,
            orphanRemoval=true)
    public SeasonPass getPass() { return pass; }
    
    public void setPass(SeasonPass pass) { this.pass = pass; }
    
    @Transient
    @ColumnRenderingHints(title="name", columnIndex=1)
    public String getSalesName() {
        ProductType type = this.getType();
        // A null type throws NullPointerException at this switch.
        switch (type) {
        case SEASON_PASS:
        {
            SeasonPass pass = this.getPass();
            if (pass == null) {
                return "Deleted Season Pass";
            }
            // This assumes the pass has a course; a pass with no course throws
            // NullPointerException here.
            return pass.getCourse().getName() + " Season Pass";
        }
        case SESSION_TICKET:
        {
            TutoringSession session = this.getSession();
            if (session == null) {
                return "Deleted Session Ticket";
            }
            String heading = session.getHeading();
            String heading2 = session.getHeading2();
            // Each heading is added only when it is non-null and non-empty, with a newline after
            // the first. For course Algebra, heading Review and heading2 Room 4 this gives
            // "Algebra Review\nRoom 4". With no headings it gives "Algebra " with a trailing
            // space.
            return session.getCourse().getName() + " "
                    + ((heading != null && !heading.isEmpty()) ? heading + "\n" : "")
                    + ((heading2 != null && !heading2.isEmpty()) ? heading2 : "");
        }
        default:
            // All other types fall back to the stored name.
            return getName();
        }
    }
    
    // TO TABLE STRING
    
    @Override
    public String toTableString() {
        return getSalesName();
    }
}
