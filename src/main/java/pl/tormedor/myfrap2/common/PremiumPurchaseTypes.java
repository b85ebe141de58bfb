/*
 * Lists the premium purchase options, each tied to a store product id (sku). A static map, filled
 * when the enum loads, maps each id back to its option. Each option carries a mutable price and
 * currency, starting at 0 and empty. The one-time option reports the "inapp" type; the others
 * report "subs".
 */
package pl.tormedor.myfrap2.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PremiumPurchaseTypes {
    ONETIME_10D ("premium_onetime_10d"),
    ANNUAL ("premium_subscription"),
    MONTHLY ("premium_subscription_monthly");

    public static final PremiumPurchaseTypes DEFAULT_VALUE = ONETIME_10D;

    private static Map map = new HashMap<String, PremiumPurchaseTypes>();
    static {
        for (PremiumPurchaseTypes eps : PremiumPurchaseTypes.values()) {
            map.put(eps.sku, eps);
        }
    }

    public Long price = 0L;
    public String currency = "";
    String sku;
    PremiumPurchaseTypes(String sku) {
        this.sku = sku;
    }

    /**
     * Returns a new list of the three ids in the order annual, monthly, one-time, which differs
     * from the declaration order.
     */
    public static List createSkuList() {
        List skuList = new ArrayList();
        skuList.add("premium_subscription");
        skuList.add("premium_subscription_monthly");
        skuList.add("premium_onetime_10d");
        return skuList;
    }

    public String getSkuValue() {
        return this.sku;
    }

    public String getSkuType() {
        if (this==PremiumPurchaseTypes.ONETIME_10D)
            return "inapp";
        else
            return "subs";
    }
}
