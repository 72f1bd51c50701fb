/*
 * Two singleton outcomes, Completed and Error, so a when over ResultType is exhaustive; each
 * builds its text through Application.IdcilIvg.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

sealed class ResultType {

    object Completed: ResultType() {
        override fun toString(): String = Application.IdcilIvg("")
    }

    object Error: ResultType() {
        override fun toString(): String = Application.IdcilIvg("")
    }
}
