/*
 * Lets an operation payload report which operation type it belongs to.
 */
package com.jalvetec.video.vc.widget.listener

import com.jalvetec.video.vc.widget.OperationTypeEnum

interface IOperationData {

    fun getOperationType(): OperationTypeEnum
}
