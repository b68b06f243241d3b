package app.repo.category

import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.Pagination

data class CategoryPageResult(
    val success: Boolean,
    val items: List<Content>,
    val page: Int,
    val pagination: Pagination,
    val fromCache: Boolean
)
