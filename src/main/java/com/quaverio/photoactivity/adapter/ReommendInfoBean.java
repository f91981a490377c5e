/*
 * Mirrors a nested JSON answer: a data set holding a list of picture sets, each with descriptive
 * fields and a list of picture addresses. The fields are private and there are only getters, so
 * values can only be filled in from outside by reflection, as a JSON binder does.
 */
package com.quaverio.photoactivity.adapter;

import java.util.List;

/**
 * 推荐图集 /api/v2/image/recommend.json
 */
public class ReommendInfoBean {
    private DataSetBean dataSet;

    public DataSetBean getDataSet() {
        return dataSet;
    }

    public static class DataSetBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String id;
            private String title;
            /**
             * viewTimes and comment arrive as strings, so callers that need numbers must parse
             * them.
             */
            private String viewTimes;
            private String comment;
            private String source;
            private String createDate;
            private boolean isHot;
            private List<ImagePojosBean> imagePojos;

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getViewTimes() {
                return viewTimes;
            }

            public String getComment() {
                return comment;
            }

            public String getSource() {
                return source;
            }

            public String getCreateDate() {
                return createDate;
            }

            public boolean isIsHot() {
                return isHot;
            }

            public List<ImagePojosBean> getImagePojos() {
                return imagePojos;
            }

            /**
             * Each picture in a set carries only its address.
             */
            public static class ImagePojosBean {
                private String url;

                public String getUrl() {
                    return url;
                }
            }
        }
    }
}
