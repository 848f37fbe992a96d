// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
// rebuilt here: see PlayStore.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {

    final List<ProductDetailsParams> items;

    private BillingFlowParams(List<ProductDetailsParams> items) {
        this.items = items;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> items = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> items) {
            this.items = new ArrayList<>(items);
            return this;
        }

        public BillingFlowParams build() {
            if (items.isEmpty()) throw new IllegalArgumentException("Details of the products must be provided.");
            return new BillingFlowParams(items);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * Only productDetails is required here, while the real builder also requires an offer
             * token for a subscription; this stub lets it through, and PlayStore.check later
             * answers DEVELOPER_ERROR.
             */
            public ProductDetailsParams build() {
                if (productDetails == null) throw new IllegalArgumentException("ProductDetails is required");
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
