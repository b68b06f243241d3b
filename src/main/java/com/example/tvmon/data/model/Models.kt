package com.example.tvmon.data.model

import android.os.Parcel
import android.os.Parcelable

data class Content(
    val id: String,
    val title: String,
    val url: String,
    val thumbnail: String,
    val category: String,
    val synopsis: String = "",
    val date: String = ""
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        for (value in listOf(id, title, url, thumbnail, category, synopsis, date)) dest.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<Content> {
        override fun createFromParcel(source: Parcel): Content {
            val v = List(7) { source.readString() ?: "" }
            return Content(v[0], v[1], v[2], v[3], v[4], v[5], v[6])
        }

        override fun newArray(size: Int): Array<Content?> = arrayOfNulls(size)
    }
}

data class Category(val key: String, val name: String, val path: String)

data class Pagination(val currentPage: Int, val maxPage: Int)

data class CategoryResult(
    val success: Boolean,
    val category: String,
    val items: List<Content>,
    val page: Int,
    val pagination: Pagination
)

data class CastMember(val name: String, val character: String, val profilePath: String = "")

data class Episode(val number: String, val title: String, val url: String, val type: String, val date: String)

data class VideoLink(val type: String, val url: String, val title: String)

data class ContentDetail(
    val success: Boolean,
    val url: String,
    val title: String,
    val poster: String,
    val thumbnail: String,
    val synopsis: String,
    val country: String,
    val date: String,
    val cast: List<CastMember>,
    val episodes: List<Episode>,
    val links: List<VideoLink>,
    val playUrl: String
)

data class SearchResult(val success: Boolean, val query: String, val results: List<Content>, val page: Int)
