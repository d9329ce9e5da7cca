{
	TYPE_BADGES: "Badges",
	TYPE_RANKS: "Ranks",
	TYPE_AWARDS: "Awards",
	TYPE_THANKS: "Thanks",
	CATEGORY_ALL: "All",
	CATEGORY_PROFILES: "Profiles",
	CATEGORY_COMMUNITIES: "Communities",
	CATEGORY_OVERALL_RANK: "Overall Rank"
}
