/*
 * Gives Gson the full generic type List<OrderEntity> through getType(), so WorksHandler can parse
 * the polled orders array into typed entities.
 */
package cn.norvofen.bigcaption.activities.main.works;

import cn.norvofen.bigcaption.models.OrderEntity;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class OrderEntityListTypeToken extends TypeToken<List<OrderEntity>> {
    public final ClipWorksFragment.WorksHandler worksHandler;

    public OrderEntityListTypeToken(ClipWorksFragment.WorksHandler worksHandler) {
        this.worksHandler = worksHandler;
    }
}
