/*
 * Plain JUnit tests of PDUtils' amount filter and amount sort, with PDUtils built from null.
 * records() builds a JSON result list with one entry per amount and parses it through
 * PDUtils.parseJson, so the inputs go through the same parsing as loaded data.
 */
package com.vallato.poordonade;

import static org.junit.Assert.assertEquals;

import com.vallato.poordonade.bean.DonateLogBean;
import com.vallato.poordonade.utils.PDUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PDUtilsTest {
    private final PDUtils pdUtils = new PDUtils(null);

    private List<DonateLogBean.ResultBean> records(String... amounts) {
        StringBuilder json = new StringBuilder("{\"result\":[");
        for (int i = 0; i < amounts.length; i++) {
            // Entry i gets pkid i and the amount as a string, for example
            // {"pkid":0,"money":"999"}, with commas between entries.
            json.append(i == 0 ? "" : ",").append("{\"pkid\":").append(i).append(",\"money\":\"").append(amounts[i]).append("\"}");
        }
        return pdUtils.parseJson(json.append("]}").toString(), DonateLogBean.class).getResult();
    }

    private static List<String> amounts(List<DonateLogBean.ResultBean> records) {
        List<String> amounts = new ArrayList<>();
        for (DonateLogBean.ResultBean record : records) {
            amounts.add(record.getMoney());
        }
        return amounts;
    }

    @Test
    public void amountRangesMeetAtTheirEdges() {
        // The amounts lie on both sides of each boundary, which checks each range's inclusive
        // ends. Range 0 takes 0 to 999, range 1 takes 1000 to 9999, range 2 takes 10000 to 99999,
        // and range 3 takes 100000 and up. Index -1 gives an empty list.
        List<DonateLogBean.ResultBean> all = records("0", "999", "1000", "9999", "10000", "99999", "100000");
        assertEquals("[0, 999]", amounts(pdUtils.screenDonate(0, all)).toString());
        assertEquals("[1000, 9999]", amounts(pdUtils.screenDonate(1, all)).toString());
        assertEquals("[10000, 99999]", amounts(pdUtils.screenDonate(2, all)).toString());
        assertEquals("[100000]", amounts(pdUtils.screenDonate(3, all)).toString());
        assertEquals("[]", amounts(pdUtils.screenDonate(-1, all)).toString());
    }

    @Test
    public void sortIsByAmountLargestFirstNotByText() {
        // Compared as text, 999 would come before 9999 and 20 before 100000, so the expected order
        // shows the amounts are compared as numbers.
        assertEquals("[100000, 9999, 999, 20, 0]", amounts(pdUtils.qySort(records("999", "20", "100000", "0", "9999"))).toString());
    }
}
