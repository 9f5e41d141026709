/*
 * Supplies the IMRepository by looking it up in RepositoryCenter each time it is invoked.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.im.IMRepository
import com.netease.yunxin.kit.roomkit.impl.repository.RepositoryCenter

internal object IMRepositoryProvider : () -> IMRepository {
    override fun invoke(): IMRepository {
        return RepositoryCenter.ofRepo(IMRepository::class.java)
    }
}
