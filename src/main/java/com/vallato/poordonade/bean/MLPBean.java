/*
 * Plain JSON data holder for the followed-households reply: a list whose entries each carry one
 * household id.
 */
package com.vallato.poordonade.bean;

import java.util.List;

/**
 * 我关注的贫困户的编号（myPoor 的返回）
 */
public class MLPBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private int da_household_id;

        public int getDa_household_id() {
            return da_household_id;
        }
    }
}
