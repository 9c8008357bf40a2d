/*
 * Plain JSON data holder for household lists. Each entry keeps its server fields as strings,
 * including the id and the picture path, plus one flag that only the client writes.
 */
package com.vallato.poordonade.bean;

import java.util.List;

/**
 * 贫困户列表（getSuiji、myPoorMessage、getDoSpoor 的返回）
 */
public class PoorBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * v3 县、v4 乡镇、v5 村，v6 户主姓名，v7 性别，v9 家庭人口，v23 致贫原因
     */
    public static class ResultBean {
        private String pkid;
        private String v3;
        private String v4;
        private String v5;
        private String v6;
        private String v7;
        private String v9;
        private String v23;
        private String pic_path;
        // 客户端的关注状态，服务器不返回
        private boolean liked;

        public String getPkid() {
            return pkid;
        }

        public String getV3() {
            return v3;
        }

        public String getV4() {
            return v4;
        }

        public String getV5() {
            return v5;
        }

        public String getV6() {
            return v6;
        }

        public String getV7() {
            return v7;
        }

        public String getV9() {
            return v9;
        }

        public String getV23() {
            return v23;
        }

        public String getPic_path() {
            return pic_path;
        }

        public boolean isLiked() {
            return liked;
        }

        /**
         * After parsing, liked is false until a caller sets it, because the parser fills it from
         * nothing. It is the only writable field of an entry, so list code can flip it in place
         * without reparsing.
         */
        public void setLiked(boolean liked) {
            this.liked = liked;
        }
    }
}
