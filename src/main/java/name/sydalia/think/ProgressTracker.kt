package name.sydalia.think

/** The progress of the labs' tasks; they show it in their progress dialog. */
class ProgressTracker
