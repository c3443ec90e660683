package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's ViewBinder: ads never fill, so no ad view is bound and the ids are not
 * kept.
 */
public class ViewBinder {
    public static class Builder {
        public Builder(int layoutId) {
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
