/*
 * Builds a sale in memory before it is saved to the database. The add methods collect products
 * with quantities, one rebate per product, vouchers, spent credit and payments. addPayment caps
 * each payment at what getMaximumCharge says is still owed. create checks that the payments cover
 * the discounted total, then saves a Transaction with its payments, sales, rebates, vouchers,
 * funds and purchased tickets and passes. It clears all state only once every save succeeds. The
 * add, remove, clear and create methods are synchronized; the getters are not.
 */
package com.landarel.util.db;

import com.landarel.db.account.User;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

public class MockTransaction {

    /**
     * Customer the sale is for; may be null. addFund does nothing while it is unset.
     */
    private User user;

    /**
     * Filled only by addSeasonPass and addSessionTicket; create uses these to link each purchased
     * pass or ticket to its pass or session.
     */
    private final Map<Product, SeasonPass> productToPass = new HashMap<>();
    private final Map<Product, TutoringSession> productToSession = new HashMap<>();

    /**
     * Product to quantity. Insertion order fixes the order of getProducts and of the sales create
     * builds.
     */
    private final Map<Product, Integer> currentProducts = new LinkedHashMap<>();

    /**
     * Every rebate in the cart, while rebateMapping holds at most one per product; removeRebate
     * and clearDiscounts must keep both in step.
     */
    private final List<Rebate> rebates = new ArrayList<>();
    private final Map<Product, Rebate> rebateMapping = new HashMap<>();
    private final List<Voucher> vouchers = new ArrayList<>();

    //All Vouchers and credit used as payment have an associated Payment with them.
    private final List<Payment> payments = new ArrayList<>();

    //any amount of credit that was used as payment.
    private final List<Fund> funds = new ArrayList<>();

    public User getUser() { return user; }

    public void setUser(User user) { this.user = user; }

    /**
     * Also drops the product's rebate, so no discount is left without its product.
     */
    public synchronized void removeProduct(Product product) {
        if(product == null)
            return;
        currentProducts.remove(product);
        Rebate rebate = getRebate(product);
        if(rebate == null)
            return;
        removeRebate(rebate);
    }

    public synchronized void removeRebate(Rebate rebate) {
        if(rebate == null)
            return;
        rebates.remove(rebate);
        // Removes every map entry pointing at this rebate, whatever product key it sits under.
        rebateMapping.entrySet().removeIf(entry -> rebate.equals(entry.getValue()));
    }

    //Rebate can be a positive discount or negative price adjustment.
    public synchronized void addRebate(Product product, float amount) {
        // Zero and exactly -1 are ignored; other negative amounts are applied.
        if(product == null || amount == -1 || amount == 0)
            return;

        Rebate r = rebateMapping.get(product);
        //if there is already a rebate associated with this product,
        //add any further amounts to the existing one.
        if(r != null) {
            Integer count = currentProducts.get(product);
            // Capped at the line total. Example: price 10, quantity 2, existing rebate 15, add 8
            // gives min(20, 23) = 20.
            r.setAmount( Math.min(product.getPrice() * (count == null ? 1 : count), r.getAmount() + amount) );
        } else {
            // A new rebate takes the full amount with no cap; only later addRebate or addProduct
            // calls clamp it.
            Rebate rebate = new Rebate(product.getSalesName() + " Discount", product, null,
                                    RebateType.AUTHORIZED, amount);
            rebates.add(rebate);
            rebateMapping.put(product, rebate);
        }
    }

    public synchronized void addSeasonPass(SeasonPass pass, Product product, int amount) {
        if(pass == null || product == null)
            return;
        // The pass must belong to this product, or nothing is recorded.
        if(!Objects.equals(pass.getProduct(), product))
            return;
        productToPass.put(product, pass);
        addProduct(product, amount);
    }

    public synchronized void addSessionTicket(TutoringSession session, Product product, int amount) {
        if(session == null || product == null)
            return;
        // The session must belong to this product, or nothing is recorded.
        if(!Objects.equals(session.getProduct(), product))
            return;
        productToSession.put(product, session);
        addProduct(product, amount);
    }

    /**
     * amount is a change in quantity and may be negative to reduce an existing line.
     */
    public synchronized void addProduct(Product product, int amount) {
        if(product == null)
            return;

        Integer existing = currentProducts.get(product);
        if(existing != null) {
            // If the change would bring the quantity to zero or below, the whole line and its
            // rebate are removed.
            if(existing + amount <= 0) {
                removeProduct(product);
                return;
            }
            amount += existing;
        }

        currentProducts.put(product, amount);

        Rebate rebate = getRebate(product);
        if(rebate == null) return;

        // Shrinks the rebate to fit the new line total. Example: price 5, quantity 3, rebate 12;
        // adding -1 gives quantity 2 and rebate min(10, 12) = 10.
        rebate.setAmount(Math.min(product.getPrice() * amount, rebate.getAmount()));
    }

    public synchronized void addVoucher(Voucher... vouchers) {
        if(vouchers == null)
            return;
        for(Voucher voucher : vouchers)
            addVoucher(voucher);
    }

    public synchronized void addVoucher(Voucher voucher) {
        if(voucher == null)
            return;
        vouchers.add(voucher);
        // The voucher's full amount goes straight into payments, without the cap that addPayment
        // applies.
        Payment payment = new Payment(null, new Date(), PaymentType.VOUCHER, voucher.getAmount());
        voucher.setPayment(payment);
        payments.add(payment);
    }

    public synchronized void addFund(float amount) {
        if(amount == 0)
            return;
        // The Fund records credit taken from the user as a negative amount, while the matching
        // payment is positive.
        if(amount > 0)
            amount = -amount; //always negative

        User user = getUser();
        if(user == null)
            return;

        funds.add( new Fund(user, new Date(), amount));
        // Goes through addPayment, so it may be capped to the amount still owed or skipped when
        // nothing is owed.
        addPayment( new Payment(null, new Date(), PaymentType.LANDAREL_CREDIT, Math.abs(amount)) );
    }

    public synchronized void addPayment(Payment payment) {
        // Rejects zero amounts and any payment once nothing remains to be charged.
        if(payment == null || payment.getAmount() == 0 || getMaximumCharge() <= 0)
            return;
        //consolidate all cash payments into one payment
        if(payment.getType() == PaymentType.CASH) {
            for(Payment p : payments) {
                if(p.getType() == PaymentType.CASH) {
                    // Merges into the first cash payment found. Example: 12 still owed and 20
                    // tendered adds only 12.
                    p.setAmount(p.getAmount() + Math.min(getMaximumCharge(), payment.getAmount()) );
                    return;
                }
            }
        }
        payment.setAmount( Math.min(getMaximumCharge(), payment.getAmount()) );
        payments.add(payment);
    }

    /**
     * Amount still owed, found from copies of the lists. Example: 2 × 10 with a rebate of 5 and
     * payments of 8 gives 20 - 5 - 8 = 7.
     */
    public float getMaximumCharge() {
        float sum = 0f;

        for(Entry<Product, Integer> entry : getProducts().entrySet())
            sum += entry.getKey().getPrice() * entry.getValue();

        float paid = 0f;
        for(Payment payment : getPayments())
            paid += payment.getAmount();

        float discountSum = 0f;
        for(Rebate rebate : getRebates())
            discountSum += rebate.getAmount();

        return sum - discountSum - paid;
    }

    public int getQuantity(Product product) {
        return currentProducts.containsKey(product) ? currentProducts.get(product) : 0;
    }

    public Rebate getRebate(Product product) { return rebateMapping.get(product); }

    public Voucher[] getVouchers() { return vouchers.toArray(new Voucher[vouchers.size()]); }

    public Rebate[] getRebates() { return rebates.toArray(new Rebate[rebates.size()]); }

    public Payment[] getPayments() { return payments.toArray(new Payment[payments.size()]); }

    public Map<Product, Integer> getProducts() {
        //returns a copy so callers cannot mutate the internal map.
        return new LinkedHashMap<>(currentProducts);
    }

    public boolean empty() {
        return currentProducts.size() == 0;
    }

    /**
     * Products and rebates stay, so the cart can be paid again.
     */
    public synchronized void clearPayments() {
        payments.clear();
        funds.clear();
        vouchers.clear();
    }

    public synchronized void clearDiscounts() {
        rebates.clear();
        rebateMapping.clear();
    }

    public synchronized void clear() {
        setUser(null);
        productToPass.clear();
        productToSession.clear();
        currentProducts.clear();
        vouchers.clear();
        rebates.clear();
        rebateMapping.clear();
        payments.clear();
        funds.clear();
    }

    //check if any items of this type are present
    public boolean hasProductType(ProductType type) {
        // Only lines with a positive quantity count.
        for(Entry<Product, Integer> entry : currentProducts.entrySet())
            if(entry.getKey().getType() == type && count(entry.getKey()) > 0)
                return true;
        return false;
    }

    public int count(Product product) {
        Integer i = currentProducts.get(product);
        return i == null ? 0 : i;
    }

    public synchronized Transaction create(AppContext parent) throws TransactionException {
        // Returns null with no context or an empty cart; no exception is thrown in that case.
        if(parent == null || currentProducts.isEmpty()) {
            return null;
        }
        /*
         * Order of operations:
         *
         * 1.) Create transaction
         * 2.) Create payments
         * 3.) Update products
         * 4.) Create sales
         * 5.) Create rebates (get saved during creation of sales)
         * 6.) Update vouchers and credits
         * 7.) Update user records
         *
         */
        User user = getUser();

        //get sum of transaction
        float sum = 0;
        float totalRebate = 0;

        for(Entry<Product, Integer> entry : currentProducts.entrySet())
            sum += entry.getKey().getPrice() * entry.getValue();

        for(Rebate rebate : rebates) totalRebate += rebate.getAmount();

        float paySum = 0;
        for(Payment payment : payments)
            paySum += payment.getAmount();

        // The only check that throws. It reports the discounted total and the amount paid.
        if(paySum < sum - totalRebate)
            throw new TransactionException(sum - totalRebate, paySum);

        //transaction
        Transaction transaction = new Transaction(parent.terminal(), parent.user(), user, new Date(), sum, sum - totalRebate);
        // From here a failed save returns null and keeps the cart, but records already saved stay
        // saved.
        if(!parent.db.saveOrUpdate(transaction))
            return null;

        //payments
        for(Payment payment : payments)
            payment.setTransaction(transaction);

        //products
        List<Product> products = new ArrayList<>(currentProducts.keySet());
        if(!parent.db.saveOrUpdate(products))
            return null;

        //sales for specific ticket/pass sold and rebates
        //(if a rebate is bigger than a ticket price, it is split into multiple rebates)
        Set<Rebate> rebatesWithSales = new HashSet<>();
        List<Sale> sales = new ArrayList<>(currentProducts.size());
        for(Entry<Product, Integer> entry : currentProducts.entrySet()) {
            Product product = entry.getKey();
            float price = product.getPrice();

            // Credit is sold as one Sale for the whole line. A positive Fund is saved at once,
            // outside the boolean checks below.
            if(product.getType() == ProductType.LANDAREL_CREDIT) {
                Sale sale = new Sale(user, transaction, product, price * entry.getValue());
                sales.add(sale);
                Fund fund = new Fund(user, new Date(), price * entry.getValue());
                parent.db.saveOrUpdate(fund);
            }
            else {
                List<Sale> sales2 = new ArrayList<>();
                // Other products get one Sale per unit, so each can carry its own rebate and
                // purchased item.
                for(int i = 0; i < entry.getValue(); i++) {
                    Sale s = new Sale(user, transaction, product, price);
                    parent.db.saveOrUpdate(s);
                    sales2.add(s);
                    sales.add(s);
                }

                if(rebateMapping.containsKey(product)) {
                    List<Rebate> r = new ArrayList<>();
                    Rebate rebate = rebateMapping.get(product);
                    r.add(rebate);
                    //if a rebate is greater than the product price, it is split across several sales.
                    if(product.getType() != ProductType.LANDAREL_CREDIT && rebate.getAmount() > product.getPrice()) {
                        // Splits the rebate over at most quantity units. Example: price 10,
                        // quantity 3, rebate 25 gives count = min(2, 2) = 2, so three rebates of
                        // about 8.33 each.
                        int count = Math.min((int)(rebate.getAmount() / product.getPrice()), entry.getValue() - 1);
                        float p = rebate.getAmount() / (count + 1);
                        // The original rebate keeps one share. The extra rebates are saved here
                        // but never enter the rebates list.
                        rebate.setAmount(p);
                        for(int i = 0; i < count; i++) {
                            Rebate additional = new Rebate(product.getSalesName() + " Discount", product, null,
                                                    RebateType.AUTHORIZED, p);
                            r.add(additional);
                            parent.db.saveOrUpdate(additional);
                        }
                    }

                    // Rebate i pairs with the product's sale i; the split bounds r.size() to at
                    // most the number of sales.
                    for(int i = 0; i < r.size(); i++) {
                        Rebate reb = r.get(i);
                        Sale sale = sales2.get(i);

                        reb.setTransaction(transaction);
                        sale.setPriceAfterRebate(sale.getPrice() - reb.getAmount());
                        reb.setSale(sale);
                        parent.db.saveOrUpdate(reb, sale);
                    }
                }
            }
        }

        //attach all rebates to the transaction
        for(Rebate rebate : rebates)
            rebate.setTransaction(transaction);

        // Evaluated left to right, so each save runs only if the previous one returned true.
        if( parent.db.saveOrUpdate(products) && parent.db.saveOrUpdate(sales) && parent.db.saveOrUpdate(rebates) ) {
            //vouchers - if any
            for(Voucher voucher : vouchers)
                voucher.setTransaction(transaction);

            if( parent.db.saveOrUpdate(payments) && parent.db.update(vouchers) && parent.db.saveOrUpdate(funds) ) {
                //create purchased tickets and season passes for the sales
                List<PurchasedPass> passes = new ArrayList<>();
                List<PurchasedTicket> tickets = new ArrayList<>();

                Map<Product, List<PurchasedPass>> productToPurchasedPass = new HashMap<>();
                Map<Product, List<PurchasedTicket>> productToPurchasedTicket = new HashMap<>();
                for(Sale sale : sales) {
                    Product product = sale.getProduct();

                    if(product == null)
                        continue;

                    switch(product.getType()) {
                        case SESSION_TICKET:
                            // The session may be null if the product was added through addProduct
                            // rather than addSessionTicket.
                            PurchasedTicket ticket = new PurchasedTicket(new Date(), user, sale, product, productToSession.get(product));
                            tickets.add(ticket);

                            List<PurchasedTicket> t = productToPurchasedTicket.get(product);
                            if(t == null) {
                                t = new ArrayList<>();
                                productToPurchasedTicket.put(product, t);
                            }
                            t.add(ticket);
                            break;
                        case SEASON_PASS:
                            // The pass may be null if the product was added through addProduct
                            // rather than addSeasonPass.
                            PurchasedPass pass = new PurchasedPass(new Date(), user, sale, product, productToPass.get(product));
                            passes.add(pass);

                            List<PurchasedPass> p = productToPurchasedPass.get(product);
                            if(p == null) {
                                p = new ArrayList<>();
                                productToPurchasedPass.put(product, p);
                            }
                            p.add(pass);
                            break;
                    }
                }

                //after these user updates, we're free to clear without worrying about data loss
                if((user == null || parent.db.update(user)) && parent.db.saveOrUpdate(productToPass.values()) &&
                        parent.db.saveOrUpdate(productToSession.values())&& parent.db.saveOrUpdate(passes) && parent.db.saveOrUpdate(tickets)) {
                    // Reached only when every save succeeded, leaving the instance empty for the
                    // next sale.
                    clear();
                    return transaction;
                }
            }
        }

        return null;
    }

}
