[
	{"id": "BADGE_AWARDS", "source": "sql", "kudos": true,
		"select": "A.badgeId as badgeId, A.userName as userName, P.email as email, CAST(A.awardDate as DATE) as theDate, YEAR(A.awardDate) as theYear, MONTH(A.awardDate) as theMonth, WEEK(A.awardDate) as theWeek, 1 as awards",
		"dataViews": [
			{"id": "AWARDED_BADGES", "alias": "A"},
			{"id": "PEOPLE", "alias": "P", "joinType": "left join", "joinOn": "A.userKey = P.userKey", "select": "userKey, email", "columns": [
				{"id": "userKey", "sqlType": "VARCHAR(256)"},
				{"id": "email", "sqlType": "VARCHAR(256)"}
			]}
		],
		"columns": [
			{"id": "badgeId", "type": "string"},
			{"id": "userName", "type": "string"},
			{"id": "email", "type": "string"},
			{"id": "theDate", "type": "date"},
			{"id": "theYear", "type": "int", "stat": false},
			{"id": "theMonth", "type": "int", "stat": false},
			{"id": "theWeek", "type": "int", "stat": false},
			{"id": "awards", "type": "int", "multipliedStat": false}
		]}
]
