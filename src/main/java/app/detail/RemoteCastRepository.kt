package app.detail

/** Named by DetailsFragment's castRepository, which nothing reads yet. */
class RemoteCastRepository
