[
	{"id": "BADGE_AWARDS", "category": "kudos"}
]
