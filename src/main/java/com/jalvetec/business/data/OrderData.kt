/*
 * Holds an order's fields as read-only values; as a plain class it gets no generated equals,
 * hashCode, copy or toString, so two orders compare by reference.
 */
package com.jalvetec.business.data

/**
 * og is typed Any, so callers must cast it before use.
 */
class OrderData(val id: Int,
                val userId: Int,
                val createTime: Int,
                val quantity: Int,
                val currency: Int,
                val total: String,
                val type: Int,
                val isDelete: Int,
                val status: Int,
                val finishTime: Int,
                val creatorId: Int,
                val tradeNo: String,
                val goodsBody: String,
                val sign: String,
                val og: Any)
